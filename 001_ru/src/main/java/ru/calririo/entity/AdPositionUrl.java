/*
 * Holds one fixed ad-server request address for each of four placements, and getPositionUrl
 * returns it unchanged.
 */
package ru.calririo.entity;

public enum AdPositionUrl {
    /**
     * The entries differ only in their p1 and p2 query values; the remaining parameters are the
     * same in all four.
     */
    FULLSCREEN("http://ads.raltevio.ru/200203/getCode?p1=bipkf&p2=eocy&pfc=a&pfb=a&plp=a&pli=a&pop=a"),
    INLINE("http://ads.raltevio.ru/200203/getCode?p1=bipke&p2=eocx&pfc=a&pfb=a&plp=a&pli=a&pop=a"),
    GALLERY("http://ads.raltevio.ru/200203/getCode?p1=brqbq&p2=eocx&pfc=a&pfb=a&plp=a&pli=a&pop=a"),
	TOP_MENU("http://ads.raltevio.ru/200203/getCode?p1=brqbs&p2=eocx&pfc=a&pfb=a&plp=a&pli=a&pop=a");
    
    private final String mPositionUrl;
    
    private AdPositionUrl(String positionUrl) {
        mPositionUrl = positionUrl;
    }
    
    public String getPositionUrl() {
        return mPositionUrl;
    }

}
