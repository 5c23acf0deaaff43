/*
 * Turns an ad server's XML response into a RalteVioData object using Android's SAX parser.
 * parseAdsData first escapes bare ampersands. It then parses with a handler that creates a fresh
 * data object at document start and gathers text. At each element end, the handler passes the
 * trimmed text to the setter matching the tag name, ignoring case. The result is returned if it
 * has enough data or marks no banner, even when parsing threw partway through. Otherwise the parse
 * error, or a not-enough-data error, is thrown.
 */
package ru.raltevio.android;

import android.util.Log;
import android.util.Xml;

import java.net.URISyntaxException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Класс парсер ответа от сервара начитывающий исходные
 * данные для работы ads view
 */
class RalteVioXmlParser {

    static final String TAG = "AdsXmlParser";
    static final boolean LOCAL_LOGV = false;

    /**
     * Выполнение парсинга ответа от сервера
     * @param xml строковый ответ от сервера
     * @return данные
     * @throws SAXException ошибки
     */
    public static RalteVioData parseAdsData(String xml) throws SAXException {

        RalteVioHandler handler = new RalteVioHandler();

        // A parse failure is kept instead of thrown at once, so data stored before the error can
        // still be returned.
        SAXException t = null;

        xml = prepareToParse(xml);
        try {
            Xml.parse(xml, handler);

        } catch (Exception e) {
            t = new SAXException("Error parsing RalteVio XML.", e);
        }

        // getData returns null if parsing failed before startDocument ran.
        RalteVioData result = handler.getData();

        if (result != null && (result.hasEnoughData() || result.isNoBanner())) {
            return result;
        }
        
        // A parse error takes priority over the generic not-enough-data message.
        if (t == null) {
            t = new SAXException("Received XML has not enough data.");
        }
        
        throw t;
    }
    
    /**
     * A bare '&' not followed by '#' is escaped so the XML parses: "a&b" becomes "a&amp;b", and
     * references like "&#38;" are kept. An already escaped "&amp;" becomes "&amp;amp;", which
     * endElement turns back into "&".
     */
    private static String prepareToParse(String str) {
        StringBuilder sb = new StringBuilder();
        char current;
        char next;
        for (int i = 0; i < str.length(); i++) {
            current = str.charAt(i);
            // At the last character next is 0, so a trailing '&' is escaped as well.
            if (i + 1 != str.length()) {
                next = str.charAt(i + 1);
            } else {
                next = 0;
            }
            if (current == '&' && next != '#') {
                sb.append("&amp;");
            } else {
                sb.append(current);
            }
        }
        return sb.toString();
    }

    /**
     * Handler state belongs to one parse; startDocument must run first because it creates data and
     * builder.
     */
    private static class RalteVioHandler extends DefaultHandler {

        private static final String ROOT = "root";

        //general nodes
        private static final String HTML = "HTMLResource";
        private static final String FLASH = "AdFlash";
        private static final String ANIMATED_IMAGE = "AdImage";
        private static final String STATIC_IMAGE = "AdImageStatic";

        //rich-media nodes
        private static final String EXP_FLASH = "ExpandedAdFlash";
        private static final String EXP_ANIM_IMAGE = "ExpandedAdImage";
        private static final String EXP_STAT_IMAGE = "ExpandedAdImageStatic";
        private static final String LOAD_CONTROL = "LoadControl";
        private static final String EXPAND_CONTROL = "ExpandControl";
        private static final String CLOSE_CONTROL = "CloseControl";
        private static final String TIMEOUT = "TimeOut";
        private static final String TIMER_TEXT = "TimerText";
        private static final String BKG_COLOR = "BackgroundColor";
        private static final String TEXT_COLOR = "TextColor";

        //other
        private static final String CLICK_URL = "AdClickURL";
        /**
         * Any non-empty nobanner element sets the no-banner flag; its text is not otherwise used.
         */
        private static final String NO_BANNER = "nobanner";

        private static final String FSBANNER_WIDTH = "FSBannerWidth";
        private static final String FSBANNER_HEIGHT = "FSBannerHeight";

        private RalteVioData data;

        private StringBuilder builder;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // An element's text can arrive in several chunks, so it is appended and read only at
            // element end.
            builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            // builder is cleared only at element ends, so text written before a child's start tag
            // is merged into that child's value. For example, in <a>p<b>q</b></a> the b element
            // gets "pq".
            String value = builder.toString().trim();

            try {
                value = value.replace("&amp;", "&");
                // Empty values, the root element and unknown tags change nothing.
                if (value.length() < 1) {
                    //ignoring empty
                } else if (localName.equalsIgnoreCase(ROOT)) {
                    //ignore
                } else if (localName.equalsIgnoreCase(NO_BANNER)) {
                    data.setNoBanner(true);
                } else if (localName.equalsIgnoreCase(FLASH)) {
                    data.setFlashBannerUrl(value);
                } else if (localName.equalsIgnoreCase(ANIMATED_IMAGE)) {
                    data.setAnimatedBannerUrl(value);
                } else if (localName.equalsIgnoreCase(STATIC_IMAGE)) {
                    data.setStaticBannerUrl(value);
                } else if (localName.equalsIgnoreCase(EXP_FLASH)) {
                    data.setExpFlashBannerUrl(value);
                } else if (localName.equalsIgnoreCase(EXP_ANIM_IMAGE)) {
                    data.setExpAnimatedBannerUrl(value);
                } else if (localName.equalsIgnoreCase(EXP_STAT_IMAGE)) {
                    data.setExpStaticBannerUrl(value);
                } else if (localName.equalsIgnoreCase(CLICK_URL)) {
                    data.setClickUrl(value);
                } else if (localName.equalsIgnoreCase(LOAD_CONTROL)) {
                    data.setLoadControlUrl(value);
                } else if (localName.equalsIgnoreCase(EXPAND_CONTROL)) {
                    data.setExpandControlUrl(value);
                } else if (localName.equalsIgnoreCase(CLOSE_CONTROL)) {
                    data.setCloseControlUrl(value);
                } else if (localName.equalsIgnoreCase(TIMEOUT)) {
                    data.setTimeout(value);
                } else if (localName.equalsIgnoreCase(TIMER_TEXT)) {
                    data.setTimerText(value);
                } else if (localName.equalsIgnoreCase(BKG_COLOR)) {
                    data.setBkgColor(value);
                } else if (localName.equalsIgnoreCase(TEXT_COLOR)) {
                    data.setTextColor(value);
                } else if (localName.equalsIgnoreCase(HTML)) {
                    data.setHtmlResource(value);
                } else if (localName.equalsIgnoreCase(FSBANNER_WIDTH)) {
                    // Integer.valueOf throws NumberFormatException on non-numeric text; it is not
                    // caught here, so it ends the parse, and parseAdsData works with whatever was
                    // stored up to that point.
                    data.setFSBannerWidth(Integer.valueOf(value));
                } else if (localName.equalsIgnoreCase(FSBANNER_HEIGHT)) {
                    data.setFSBannerHeight(Integer.valueOf(value));
                }
            } catch (URISyntaxException e) {
                // A setter that rejects a URL only causes a log entry; that element is skipped and
                // parsing continues.
                Log.d(TAG, "Ads XML contains malformed url:" + value, e);
            }

            // Cleared after every element, whether its value was used or not.
            builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            // Both objects are created fresh here, so each parse starts from empty data.
            data = new RalteVioData();
            builder = new StringBuilder();
        }

        public RalteVioData getData() {
            return data;
        }
    }

}
