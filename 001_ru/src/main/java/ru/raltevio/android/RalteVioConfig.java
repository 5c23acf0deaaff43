package ru.raltevio.android;

import android.util.AttributeSet;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Banner view settings. Every field starts at a default, and parseAttributes overwrites only the
 * fields whose attribute appears in the layout.
 */
class RalteVioConfig {
    private static final String TAG = "RalteVioConfig";
    private static final boolean LOCAL_LOG = false;

    public static final float MAX_SCALE = 1.65f;

    public static String sUserAgent;
    static {
        sUserAgent = "Android";
    }

    URI mRalteVioXmlUri = null;

    boolean isFullscreen = false;
    boolean useCaching = true;
    boolean showProgressBar = true;
    boolean needToShowConfirmation = true;
    boolean useFlash = true;
    boolean useAnimatedGif = true;
    boolean useWifiOnly = false;

    int scale = 100;

    int bannerWidth = 320;
    int bannerHeight = 80;

    int expandedWidth = 240;
    int expandedHeight = 400;

    int bkgColor = 0;
    int bkgResource = 0;

    int barColor = 0;
    int closeBtnResource = 0;

    String confirmMessageText = "Open Browser?";
    String confirmPositiveText = "Yes";
    String confirmNegativeText = "No";

    int confirmMessageRes = 0;
    int confirmPositiveRes = 0;
    int confirmNegativeRes = 0;

    boolean manualLoading = false;

    int dataTimeout = 10000;


    static final int DEFAULT_BANNER_WIDTH = 320;
    static final int DEFAULT_BANNER_HEIGHT = 80;
    static final int DEFAULT_BKG_COLOR = 0;

    void parseAttributes(AttributeSet attrs) {
        parseAttributes(this, attrs);
    }

    /**
     * A null attrs leaves config untouched. Unknown attribute names are skipped. If a name
     * repeats, the last occurrence wins because attributes are applied in index order.
     */
    static void parseAttributes(RalteVioConfig config, AttributeSet attrs) {
        if (attrs != null) {
            int attributeCount = attrs.getAttributeCount();
            for (int idx = 0; idx < attributeCount; idx++) {
                String name = attrs.getAttributeName(idx);
                String value = attrs.getAttributeValue(idx);

                if ("ad_url".equals(name)) {
                    try {
                        // An empty ad_url leaves mRalteVioXmlUri null. A malformed one is rethrown as
                        // an unchecked RuntimeException, so inflating the view fails.
                        if (value.length() > 0){
                            config.mRalteVioXmlUri = new URI(value);
                        }
                    } catch (URISyntaxException e) {
                        String msg = "Bad url in ad_url attribute:" + value;
                        throw new RuntimeException(msg, e);
                    }
                } else if ("scale".equals(name)) {
                    // An unparseable value falls back to the literal 100, not to the current
                    // scale.
                    config.scale = attrs.getAttributeIntValue(idx, 100);
                } else if ("caching".equals(name)) {
                    config.useCaching = attrs.getAttributeBooleanValue(idx, config.useCaching);
                } else if ("data_timeout".equals(name)) {
                    config.dataTimeout = attrs.getAttributeUnsignedIntValue(idx, config.dataTimeout);
                } else if ("auto_loading".equals(name)) {
                    // auto_loading is stored inverted. The fallback passes the inverse of
                    // manualLoading so that an unparseable value keeps it unchanged: false gives
                    // fallback true, which negates back to false.
                    config.manualLoading = !attrs.getAttributeBooleanValue(idx, !config.manualLoading);
                } else if ("use_flash".equals(name)) {
                    config.useFlash = attrs.getAttributeBooleanValue(idx, config.useFlash);
                } else if ("use_wifi_only".equals(name)) {
                    config.useWifiOnly = attrs.getAttributeBooleanValue(idx, config.useWifiOnly);
                }
                else if ("use_anim_gif".equals(name)) {
                    config.useAnimatedGif = attrs.getAttributeBooleanValue(idx, config.useAnimatedGif);
                }

                else if ("fullscreen".equals(name)) {
                    config.isFullscreen = attrs.getAttributeBooleanValue(idx, config.isFullscreen);
                } else if ("progressbar".equals(name)) {
                    config.showProgressBar = attrs.getAttributeBooleanValue(idx, config.showProgressBar);

                } else if ("banner_width".equals(name)) {
                    config.bannerWidth = attrs.getAttributeIntValue(idx, config.bannerWidth);
                } else if ("banner_height".equals(name)) {
                    config.bannerHeight = attrs.getAttributeIntValue(idx, config.bannerHeight);
                } else if ("expanded_width".equals(name)) {
                    config.expandedWidth = attrs.getAttributeIntValue(idx, config.expandedWidth);
                } else if ("expanded_height".equals(name)) {
                    config.expandedHeight = attrs.getAttributeIntValue(idx, config.expandedHeight);

                } else if ("background".equals(name)) {
                    // The same attribute is read twice, once as a resource id and once as a raw
                    // colour, so both fields may be set together.
                    config.bkgResource = attrs.getAttributeResourceValue(idx, config.bkgResource);
                    config.bkgColor = attrs.getAttributeUnsignedIntValue(idx, config.bkgColor);
                } else if ("bar_background".equals(name)) {
                    config.barColor = attrs.getAttributeResourceValue(idx, config.barColor);
                } else if ("close_btn_bkg".equals(name)) {
                    config.closeBtnResource = attrs.getAttributeResourceValue(idx, config.closeBtnResource);
                } else {
                    // A resource id of 0 means the value is literal text. Otherwise the id is
                    // stored and the text field keeps its default.
                    int res = attrs.getAttributeResourceValue(idx, 0);
                    if ("dialog_text".equals(name)) {
                        if (res == 0) {
                            config.confirmMessageText = value;
                        } else {
                            config.confirmMessageRes = res;
                        }
                    } else if ("dialog_yes".equals(name)) {
                        if (res == 0) {
                            config.confirmPositiveText = value;
                        } else {
                            config.confirmPositiveRes = res;
                        }
                    } else if ("dialog_no".equals(name)) {
                        if (res == 0) {
                            config.confirmNegativeText = value;
                        } else {
                            config.confirmNegativeRes = res;
                        }
                    }
                }
            }
        }
    }

}
