/*
 * Holds per-view settings for loading and showing a banner. Field initializers set the defaults,
 * and parseAttributes then overrides them from layout XML attributes. Each recognized attribute
 * name maps to one or two fields, and unknown names are ignored. A missing or unparseable value
 * keeps the current field value, except for scale, which falls back to 100. Dialog texts can be
 * given either as literal strings or as resource ids.
 */
package ru.raltevio.android;

import android.graphics.Color;
import android.util.AttributeSet;

import java.net.URI;
import java.net.URISyntaxException;

class RalteVioConfig {
    private static final String TAG = "RalteVioConfig";
    private static final boolean LOCAL_LOG = false;


    /**
     * Static and shared by every instance; the data loader sends it as the User-Agent header on
     * each request.
     */
    public static String sUserAgent = "Android";
    
    static final int DEFAULT_BKG_COLOR = Color.TRANSPARENT;
	static final int DEFAULT_BANNER_WIDTH  = 320;
	static final int DEFAULT_BANNER_HEIGHT = 80;

	public static final float MAX_SCALE = 1.65f;
	
    /**
     * Stays null unless parseAttributes reads an ad_url attribute with a non-empty value.
     */
    URI mRalteVioXmlUri 	    = null;
    boolean isFullscreen 	= false;
    boolean useCaching 	    = true;
    boolean showProgressBar = true;
    boolean needToShowConfirmation = true;
    boolean useFlash 		= true;
    boolean useAnimatedGif 	= true;
    boolean useWifiOnly 	= false;
    
    int scale 		    	= 100;
    int bannerWidth     	= DEFAULT_BANNER_WIDTH;
    int bannerHeight    	= DEFAULT_BANNER_HEIGHT;
    int expandedWidth   	= 240;
    int expandedHeight  	= 400;
    
    int bkgColor    		= DEFAULT_BKG_COLOR;
    int bkgResource 	    = 0;
    int barColor 		    = 0;
    int closeBtnResource 	= 0;
    
    String confirmMessageText  = "Open Browser?";
    String confirmPositiveText = "Yes";
    String confirmNegativeText = "No";
    int confirmMessageRes 	= 0;
    int confirmPositiveRes = 0;
    int confirmNegativeRes = 0;
    
    /**
     * Inverse of the auto_loading attribute, so false means loading starts automatically.
     */
    boolean manualLoading = false;
    
    /**
     * Default request timeout. The data_timeout attribute is read as an unsigned int, and this
     * value is kept if that read fails.
     */
    int dataTimeout       = 10000;

    void parseAttributes(AttributeSet attrs) {
        parseAttributes(this, attrs);
    }
    
    /**
     * A null attribute set leaves every field unchanged. The only exception thrown is for an
     * ad_url with bad URI syntax: it is rethrown as a RuntimeException whose message carries the
     * offending value.
     */
    static void parseAttributes(RalteVioConfig config, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        final int attrCount = attrs.getAttributeCount();
        int resValue;
        for (int i=0; i<attrCount; i++) {
        	final String name = attrs.getAttributeName(i);
        	final String value = attrs.getAttributeValue(i);
        	if ("ad_url".equals(name)) {
                try {
                    // An empty ad_url is skipped rather than parsed, so any earlier URI stays in
                    // place.
                    if (value.length()>0) {
                      config.mRalteVioXmlUri = new URI(value);
                    }
                } catch (URISyntaxException e) {
                	final String msg = "Bad url in ad_url attribute:"+value;
                    throw new RuntimeException(msg, e);
                }
            }
            else if ("scale".equals(name)) {
                // The fallback here is 100 rather than the current scale, so an unparseable value
                // resets any scale set before.
                config.scale = attrs.getAttributeIntValue(i, 100);
            }
            else if ("caching".equals(name)) {
                config.useCaching = attrs.getAttributeBooleanValue(i, config.useCaching);
            }
            else if ("data_timeout".equals(name)) {
                config.dataTimeout = attrs.getAttributeUnsignedIntValue(i, config.dataTimeout);
            }
            else if ("auto_loading".equals(name)) {
                // The fallback is inverted twice so that a missing value leaves manualLoading as
                // it was. For example, auto_loading="false" sets manualLoading to true.
                config.manualLoading = !attrs.getAttributeBooleanValue(i, !config.manualLoading);
            }
            else if ("use_flash".equals(name)) {
                config.useFlash = attrs.getAttributeBooleanValue(i, config.useFlash);
            }
            else if ("use_wifi_only".equals(name)) {
                config.useWifiOnly = attrs.getAttributeBooleanValue(i, config.useWifiOnly);
            }
            else if ("use_anim_gif".equals(name)) {
                config.useAnimatedGif = attrs.getAttributeBooleanValue(i, config.useAnimatedGif);
            }
            else if ("fullscreen".equals(name)) {
                config.isFullscreen = attrs.getAttributeBooleanValue(i, config.isFullscreen);
            }
            else if ("progressbar".equals(name)) {
                config.showProgressBar = attrs.getAttributeBooleanValue(i, config.showProgressBar);
            }
            else if ("banner_width".equals(name)) {
                config.bannerWidth = attrs.getAttributeIntValue(i, config.bannerWidth);
            }
            else if ("banner_height".equals(name)) {
                config.bannerHeight = attrs.getAttributeIntValue(i, config.bannerHeight);
            }
            else if ("expanded_width".equals(name)) {
                config.expandedWidth = attrs.getAttributeIntValue(i, config.expandedWidth);
            }
            else if ("expanded_height".equals(name)) {
                config.expandedHeight = attrs.getAttributeIntValue(i, config.expandedHeight);
            }
            else if ("background".equals(name)) {
                // Both readers run on the same attribute, so it can set bkgResource, bkgColor or
                // both. Each field keeps its old value when its reader falls back to the default.
                config.bkgResource = attrs.getAttributeResourceValue(i, config.bkgResource);
                config.bkgColor = attrs.getAttributeUnsignedIntValue(i, config.bkgColor);
            }
            else if ("bar_background".equals(name)) {
                // Read as a resource id in the same way as close_btn_bkg.
                config.barColor = attrs.getAttributeResourceValue(i, config.barColor);
            }
            else if ("close_btn_bkg".equals(name)) {
                config.closeBtnResource = attrs.getAttributeResourceValue(i, config.closeBtnResource);
            }
            else {
                // Text values can be both raw and resource
                resValue = attrs.getAttributeResourceValue(i, 0);
                // resValue is computed for every remaining attribute name. A nonzero id means the
                // value was a resource reference: it goes into the matching Res field and the text
                // field keeps its default. Zero means a literal string, which is stored as the
                // text.
                if ("dialog_text".equals(name)) {
                    if (resValue == 0) {
                        config.confirmMessageText = value;
                    }
                    else {
                        config.confirmMessageRes = resValue;
                    }
                }
                else if ("dialog_yes".equals(name)) {
                    if (resValue == 0) {
                        config.confirmPositiveText = value;
                    }
                    else {
                        config.confirmPositiveRes = resValue;
                    }
                }
                else if ("dialog_no".equals(name)) {
                    if (resValue == 0) {
                        config.confirmNegativeText = value;
                    }
                    else {
                        config.confirmNegativeRes = resValue;
                    }
                }
            }
        }
    }
}
