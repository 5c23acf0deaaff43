/*
 * Photo entry in an article's media list, filled by Gson from the id, pictureLink and description
 * keys; isPhoto and isAdBanner let consumers tell it apart from ArticleAdBanner.
 */
package ru.calririo.entity;

import com.google.gson.annotations.SerializedName;

public class ArticlePhoto implements IArticleMedia {
    private static final long serialVersionUID = 1L;

    
    @SerializedName("id") private int mId;
    
    /**
     * Starts as an empty string rather than null, so a key absent from the JSON still leaves a
     * usable value.
     */
    @SerializedName("pictureLink") private String mPictureLink = "";
    
    @SerializedName("description") private String mDescription = "";


    public int getId() {
        return mId;
    }
    
    public void setId(int id) {
        mId = id;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getPictureLink() {
        return this.mPictureLink;
    }

    public void setPictureLink(String pictureLink) {
        this.mPictureLink = pictureLink;
    }
    

    @Override
    public boolean isPhoto() {
        return true;
    }

	@Override
	public boolean isAdBanner() {
		return false;
	}

}
