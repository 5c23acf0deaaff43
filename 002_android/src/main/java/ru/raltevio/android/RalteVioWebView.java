/*
 * A WebView that shows a banner by wrapping its URL in a small HTML page whose single div uses the
 * URL as a CSS background image, and reports the outcome to a RalteVioImageListener. With caching
 * on, loadBanner gets a list of cached URLs from RalteVioCacheManager and tries them one by one in
 * cache-only mode. Each load error drops the failing URL from the cache and moves to the next one.
 * Once the list is empty, the requested URL is loaded from the network once before failure is
 * reported. A finished page records the requested URL in the cache and makes it current. Links
 * opened inside the page are not followed but passed to the parent view as banner clicks.
 */
package ru.raltevio.android;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Кастомное WebView для отображения rich-media и статических
 * изображений.
 */
class RalteVioWebView extends WebView {

    private static final String TAG = RalteVioWebView.class.getSimpleName();
    static final boolean LOCAL_LOGV = true;

    private OnUrlLoadingListener mLoadingListener;
    private RalteVioView mParent;
    private RalteVioImageListener mImageListener;
    /**
     * Cached URLs still to try. It is replaced on each cached loadBanner and consumed from the
     * front by tryLoadFromCache.
     */
    private List<String> urlsToTry = new ArrayList<String>(0);
    private String mRequestedUrl;
    /**
     * Set only after a page finishes successfully; setVisibility reloads from it, and null means
     * there is nothing to restore.
     */
    private String mCurrentUrl;
    private boolean mUsingCache;
    /**
     * True once the network attempt for mRequestedUrl has started, so the next error reports
     * failure instead of trying again.
     */
    private boolean mTriedLoadingFromServer;

    /**
     * Слушатель изменения урла
     */
    public interface OnUrlLoadingListener {
        /**
         * Возращается адрес определения перехода.
         * @param url новый адрес
         */
        void onUrlLoading(String url);
    }
    
    RalteVioWebView(Context context, RalteVioView parent, RalteVioImageListener imageListener) {
        super(context);
        mParent = parent;
        mImageListener = imageListener;
        init(context);
    }

    private void init(final Context context) {
        // Starts invisible; the owner decides when to show it.
        setVisibility(View.INVISIBLE);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        
        getSettings().setJavaScriptEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        
        setWebViewClient(new RalteVioWebViewClient());
        if (LOCAL_LOGV) {
            Log.d("RalteVioWebViewinit_w:" + getWidth(), "init_h:" + getHeight());
        }
    }

    /**
     * Позволяет устанавить адрес баннера которое просматривает WebView
     * @param url адрес баннера
     * @param useCache использование кеширования
     */
    public void loadBanner(String url, boolean useCache) {

        mRequestedUrl = url;
        // Cleared so that, until the new load succeeds, visibility changes do not reload an older
        // banner.
        mCurrentUrl = null;
        mUsingCache = useCache;

        // Stops any load still in progress before the new one is started.
        stopLoading();

        if (useCache) {
            synchronized (urlsToTry) {
                urlsToTry = RalteVioCacheManager.getCachedUrls(url);
                mTriedLoadingFromServer = false;
                tryLoadFromCache();
            }
        } else {
            // Without the cache the wrapper page is loaded once, bypassing cached content.
            getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            loadDataWithBaseURL(
                    "file:///android_asset/", packUrlToHTML(url),
                    "text/html", "en_US", null);
        }
    }

    /**
     * Загрузка полноценной HTML страницы
     * @param html данные в виде HTML
     */
    public void loadHtmlData(String html) {
        stopLoading();
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        // Success is reported right after the load call, without waiting for the page to finish.
        mImageListener.onImageLoaded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Move events are dropped so the page cannot be scrolled or dragged; other events reach
        // the WebView, and returning true keeps the gesture with this view.
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            super.onTouchEvent(event);
        }

        return true;
    }

    private void tryLoadFromCache() {
        synchronized (urlsToTry) {
            // Fallback order: the next cached URL, then one network attempt, then failure.
            if (urlsToTry.size() > 0) {
                String url = urlsToTry.get(0);
                if (LOCAL_LOGV) {
                    Log.v(TAG, "Seems cached. Trying: " + url);
                }
                // Each cached attempt clears the flag, so the network is still tried once the list
                // runs out.
                mTriedLoadingFromServer = false;
                getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                loadDataWithBaseURL(
                        "file:///android_asset/", packUrlToHTML(url),
                        "text/html", "en_US", null);
                // The entry is removed once its load has started, so the next error moves on to
                // the following one.
                urlsToTry.remove(0);
            } else if (mTriedLoadingFromServer) {
                // Reached only when the network attempt has also failed.
                mImageListener.onImageLoadingFailed();
            } else {
                if (LOCAL_LOGV) {
                    Log.v(TAG, "Not cached. Loading: " + mRequestedUrl);
                }
                mTriedLoadingFromServer = true;
                getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                loadDataWithBaseURL(
                        "file:///android_asset/", packUrlToHTML(mRequestedUrl),
                        "text/html", "en_US", null);
            }
        }
    }

    private String packUrlToHTML(String url) {
        // The URL is CSS-escaped before being placed in url("..."), so a quote or backslash in it
        // cannot end the string. String.valueOf turns a null URL into the text "null".
        return "<html> <style>  body, html {\n" +
                "  margin: 0;\n" +
                "  padding: 0;\n" +
                "  box-sizing: border-box;" +
                "  -webkit-box-sizing: border-box;" +
                "}" +
                "#image {" +
                "width: 100%;" +
                "height: 100%;" +
                "background-size: 100%;" +
                "background-image: url(\"" + escapeCssString(String.valueOf(url)) + "\");" +
                "background-position: cover;" +
                "background-repeat: no-repeat;" +
                "}" +
                "</style>" +
                "<body><div id=\"image\"></div></body></html>";
    }

    /**
     * Keeps ASCII letters, digits and the listed URL punctuation. Every other code point becomes a
     * CSS hex escape: a backslash, lowercase hex digits and a space that ends the escape. For
     * example, a double quote (0x22) becomes backslash, "22" and a space.
     */
    private static String escapeCssString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            if ((cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z') || (cp >= '0' && cp <= '9')
                    || "-._~:/?#@!$&*+,;=%".indexOf(cp) >= 0) {
                sb.appendCodePoint(cp);
            } else {
                sb.append('\\').append(Integer.toHexString(cp)).append(' ');
            }
            // Advancing by the code point's char count escapes a surrogate pair as one value; for
            // example, U+1F600 becomes backslash, "1f600" and a space.
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    private class RalteVioWebViewClient extends WebViewClient {

        private static final String TAG = "RalteVioWebView.WebViewClient";

        /**
         * Set by onReceivedError so the next onPageFinished is not counted as a success; it is
         * cleared there.
         */
        private boolean failedPageLoading = false;

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (LOCAL_LOGV) {
                Log.v(TAG, "onPageFinished: url = " + url);
            }

            // The blank page loaded when Flash is hidden is not a banner result.
            if ("about:blank".equals(url)) {
                return;
            }
            
            if (failedPageLoading) {
                failedPageLoading = false;
            } else {
                // Caches and marks as current mRequestedUrl, not the page URL passed in, so
                // setVisibility can reload the banner.
                RalteVioCacheManager.addCachedUrl(mRequestedUrl);
                mImageListener.onImageLoaded();
                capturePicture();
                mCurrentUrl = mRequestedUrl;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (LOCAL_LOGV) {
                Log.v(TAG, "onReceivedError: failingUrl = " + failingUrl + " errorCode = " + errorCode + " description = " + description);
            }

            boolean ACCEPT_ANY_ERROR_CODE = true;
            if (ACCEPT_ANY_ERROR_CODE || errorCode == ERROR_FILE_NOT_FOUND) {
                if (LOCAL_LOGV) {
                    Log.v(TAG, failingUrl + " failed. Trying next...");
                }
                failedPageLoading = true;
                // The failing URL is removed from the cache before the next candidate is tried.
                RalteVioCacheManager.removeCachedUrl(failingUrl);
                tryLoadFromCache();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "overrideUrlLoading: url = " + url);
            // Returning true cancels navigation in this view; the parent handles the URL as a
            // banner click.
            mParent.processClickOnBanner(url);
            return true;
        }

    }

    @Override
    public void setVisibility(int visibility) {

        // Calls that do not change the visibility return early, so the Flash unload or reload
        // below runs only on a real change.
        if (visibility == getVisibility()) {
            return;
        }

        super.setVisibility(visibility);

        // Applies only to a .swf banner that has loaded once. GONE unloads it by loading
        // about:blank, VISIBLE reloads the current URL with the same cache setting, and INVISIBLE
        // only hides the view.
        if (isShowingFlash() && mCurrentUrl != null) {
            if (visibility == RalteVioView.GONE) {
                //hiding flash
                Log.v(TAG, "HIDING FLASH");
                stopLoading();
                loadUrl("about:blank");
            } else if (visibility == RalteVioView.VISIBLE) {
                //showing flash
                loadBanner(mCurrentUrl, mUsingCache);
            }
        }

    }
    
    private boolean isShowingFlash() {
        // Any requested URL containing ".swf" counts as Flash; a null URL means no banner has been
        // requested.
        return mRequestedUrl != null ? mRequestedUrl.contains(".swf") : false;
    }
    
}
