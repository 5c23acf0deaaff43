/*
 * Zodiac sign entry with a string id and a link. Its three getters turn the id into Android
 * resource ids for the sign's image, its name and its date-range text.
 */
package ru.calririo.entity;

import java.io.Serializable;

import ru.calririo.R;

public class Horoscope implements Serializable {
	private static final long serialVersionUID = 1L;
	
    private String id;
    /**
     * The id starts as null. Because each getter calls equals on the literal, a null id matches
     * nothing and falls through to the riba resources.
     */
    private String link = "";
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getLink() {
        return link;
    }
    public void setLink(String link) {
        this.link = link;
    }
    

    /**
     * Ids "1" to "11" select the signs in order, from oven to vodolei. Any other value, such as
     * "12", null or unknown text, falls through to riba.
     */
    public int getImageRes() {
        return 
                "1".equals(id) ? R.drawable.horosc_main_oven : 
                "2".equals(id) ? R.drawable.horosc_main_telec :
                "3".equals(id) ? R.drawable.horosc_main_bliznecy :
                "4".equals(id) ? R.drawable.horosc_main_rak :
                "5".equals(id) ? R.drawable.horosc_main_lev :
                "6".equals(id) ? R.drawable.horosc_main_deva :
                "7".equals(id) ? R.drawable.horosc_main_vesy :
                "8".equals(id) ? R.drawable.horosc_main_scorp :
                "9".equals(id) ? R.drawable.horosc_main_strelec : 
                "10".equals(id) ? R.drawable.horosc_main_kozerog :
                "11".equals(id) ? R.drawable.horosc_main_vodolei : R.drawable.horosc_main_riba;
    }

    /**
     * Uses the same id chain as getImageRes, so adding or renumbering a sign means editing all
     * three chains together.
     */
    public int getName() {
        return 
                "1".equals(id) ? R.string.horosc_oven : 
                "2".equals(id) ? R.string.horosc_telec :
                "3".equals(id) ? R.string.horosc_bliznecy :
                "4".equals(id) ? R.string.horosc_rak :
                "5".equals(id) ? R.string.horosc_lev :
                "6".equals(id) ? R.string.horosc_deva :
                "7".equals(id) ? R.string.horosc_vesy :
                "8".equals(id) ? R.string.horosc_scorp :
                "9".equals(id) ? R.string.horosc_strelec : 
                "10".equals(id) ? R.string.horosc_kozerog :
                "11".equals(id) ? R.string.horosc_vodolei : R.string.horosc_riba;
    }

    /**
     * Returns a string resource id for the date-range text, not a date value; like the other two
     * getters, it defaults to the riba entry.
     */
    public int getDate() {
        return 
                "1".equals(id) ? R.string.horosc_oven_date : 
                "2".equals(id) ? R.string.horosc_telec_date :
                "3".equals(id) ? R.string.horosc_bliznecy_date :
                "4".equals(id) ? R.string.horosc_rak_date :
                "5".equals(id) ? R.string.horosc_lev_date :
                "6".equals(id) ? R.string.horosc_deva_date :
                "7".equals(id) ? R.string.horosc_vesy_date :
                "8".equals(id) ? R.string.horosc_scorp_date :
                "9".equals(id) ? R.string.horosc_strelec_date : 
                "10".equals(id) ? R.string.horosc_kozerog_date :
                "11".equals(id) ? R.string.horosc_vodolei_date : R.string.horosc_riba_date;
    }
    
}
