/*
 * Hosts a configured WebView screen whose page is chosen by subclasses through loadContent, while
 * this base class intercepts navigation to special callback URLs. Every URL the page tries to open
 * goes through overrideUrlLoading. It sends known callback prefixes to an article or tag screen,
 * an image-attach flow, an auth-error dialog or a banner screen, and loads any other URL in the
 * same WebView with the app's headers. The image-attach flow spans several calls: showAttachImage
 * records the target field id and a temp file name, onActivityResult receives the camera or
 * gallery result, and attachImage encodes the picture and passes it back to the page through a
 * javascript: URL. Both pieces of that state go into the instance bundle, so they survive the
 * activity being recreated while a picker is open.
 */
package ru.calririo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import ru.calririo.R;
import ru.calririo.activity.article.ArticleDetailsActivity;
import ru.calririo.activity.article.CustomArticleActivity;
import ru.calririo.activity.search.TagsActivity;
import ru.calririo.api.ServerApiUrls;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleTag;
import ru.calririo.entity.ArticleType;
import ru.calririo.exceptions.ExternalMemoryUnAvailableException;
import ru.calririo.utils.FileUtils;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.SettingsUtils;
import ru.calririo.utils.UI.AdWiredSmallBannerHelper;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.UIHelper;

/**
 * Subclasses must implement loadContent. It is called at the end of onCreate, after the WebView,
 * its clients and the banner exist.
 */
public abstract class BaseWebViewActivity extends BaseActivity implements View.OnClickListener {

    protected static final String TAG = BaseWebViewActivity.class.getSimpleName();

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result; other
     * codes are ignored there.
     */
    protected static final int REQUEST_GET_IMAGE_FROM_CAMERA = 1;
    protected static final int REQUEST_GET_IMAGE_FROM_GALLERY = 2;

    /**
     * Bundle keys under which mAttachFileName and mAttachImageFieldId are saved in
     * onSaveInstanceState and restored in onCreate.
     */
    protected static final String KEY_ATTACH_FILE_NAME = "attach_file_name";
    protected static final String KEY_ATTACH_IMAGE_FIELD_ID = "attach_image_field_id";

    protected WebView mWebView;
    protected AdWiredSmallBannerHelper mAdView;

    protected View mProgress;

    /**
     * Temp file name set just before a picker is launched; the camera writes into this file and a
     * gallery image is copied into it.
     */
    protected String mAttachFileName;
    /**
     * Field id taken from the attach callback URL; it is passed back as the second argument of the
     * page's updateFile call.
     */
    protected String mAttachImageFieldId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses the default layout; a subclass with its own layout calls the two-argument version,
        // and that layout needs the webview, progress, btn_back and adLayout ids looked up below.
        onCreate(savedInstanceState, R.layout.activity_webview);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState, int layoutRes) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);

        // Restored before loadContent runs, so a picker result that arrives after recreation can
        // still find its file and target field.
        if (savedInstanceState != null) {
            mAttachFileName = savedInstanceState.getString(KEY_ATTACH_FILE_NAME);
            mAttachImageFieldId = savedInstanceState.getString(KEY_ATTACH_IMAGE_FIELD_ID);
        }

        mWebView = (WebView) findViewById(R.id.webview);
        mProgress = findViewById(R.id.progress);

        WebSettings settings = mWebView.getSettings();

        // Initial scale 1, together with the wide viewport and overview mode, makes pages open
        // zoomed out to fit the screen width.
        mWebView.setInitialScale(1);
        settings.setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setUserAgentString(NetworkUtil.getUserAgent());
        // Stops the WebView from storing passwords or form data entered in pages.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);

        // Cookies are only set through NetworkUtil on KitKat and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            NetworkUtil.setCookies();
        }

        // take focus on touch so web form fields can receive input
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                // Returning false leaves the event to the WebView, so scrolling and taps still
                // work after focus is requested.
                return false;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Below 100 the spinner replaces the WebView, and only when the spinner is not
                // already visible, so each progress tick does not re-toggle views; at 100 they
                // swap back.
                if (newProgress < 100 && mProgress.getVisibility() != View.VISIBLE) {
                    mProgress.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                }
                if (newProgress == 100) {
                    mProgress.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "load url=" + url);
                // The base overrideUrlLoading returns true on every path, so the WebView never
                // navigates by itself; every load goes through loadUrl with the app's headers.
                return overrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // HTTP auth challenges are always cancelled, so pages that require them do not
                // load.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "errorCode=" + errorCode + ", description: '" + description + "', failingUrl: '" + failingUrl + "'");

                // Only a failed host lookup shows the retry dialog; other errors are just logged.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    showWebViewError();
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(this);

        // banner
        Point size = UIHelper.getScreenSize(this);
        // The banner is sized to the screen width returned by UIHelper.
        mAdView = new AdWiredSmallBannerHelper(findViewById(R.id.adLayout), size.x);

        // Called last, so subclasses can rely on mWebView and on the fields restored above.
        loadContent();
    }

    protected abstract void loadContent();

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView along with the activity, and onResume restores it, through the
        // reflective toggle below.
        toggleWebViewState(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        toggleWebViewState(false);

        mAdView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ATTACH_FILE_NAME, mAttachFileName);
        outState.putString(KEY_ATTACH_IMAGE_FIELD_ID, mAttachImageFieldId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or with a result code other than RESULT_OK, are
        // dropped.
        switch (requestCode) {
            case REQUEST_GET_IMAGE_FROM_CAMERA:
                if (resultCode == RESULT_OK) {
                    try {
                        // The camera has already written into the temp file named by
                        // mAttachFileName, so its path is used directly.
                        attachImage(FileUtils.getTempFile(mAttachFileName).getAbsolutePath());
                    } catch (ExternalMemoryUnAvailableException e) {
                        DialogHelper.showSdCardUnAvailable(BaseWebViewActivity.this);
                    }
                }
                break;

            case REQUEST_GET_IMAGE_FROM_GALLERY:
                if (resultCode == RESULT_OK) {
                    try {
                        // A gallery result carries a reference in data; saveIntentDataToImageFile
                        // copies it into the temp file first, and that file's path is used.
                        attachImage(FileUtils.saveIntentDataToImageFile(
                                BaseWebViewActivity.this, data, FileUtils.getTempFile(mAttachFileName)).getAbsolutePath());
                    } catch (ExternalMemoryUnAvailableException e) {
                        DialogHelper.showSdCardUnAvailable(BaseWebViewActivity.this);
                    }
                }
                break;
        }
    }

    /**
     * Decodes the image on a background thread, re-encodes it as JPEG at quality 75,
     * Base64-encodes it and builds javascript:updateFile('<base64>', '<fieldId>'). Loading that
     * URL hands the data to the page script. If decoding fails, res stays null and onPostExecute
     * shows the error dialog instead.
     */
    private void attachImage(String imagePath) {
        try {
            new AsyncTask<String, Void, Void>() {
                String res;

                @Override
                protected void onPreExecute() {
                    showLoading();
                }

                @Override
                protected Void doInBackground(String... params) {
                    // read image; an image that can't be read or decoded in memory leaves res null
                    Bitmap imageBM = null;
                    try {
                        // An OutOfMemoryError while decoding is swallowed, so an image too large
                        // for memory takes the same null path as an unreadable one.
                        imageBM = FileUtils.decodeFile(params[0], 800);
                    } catch (OutOfMemoryError ignore) {
                    }
                    if (imageBM == null)
                        return null;

                    // create stream
                    ByteArrayOutputStream imageBAOS = new ByteArrayOutputStream();

                    // convert
                    imageBM.compress(Bitmap.CompressFormat.JPEG, 75, imageBAOS);

                    // The bitmap is recycled as soon as its JPEG bytes are in the stream, which
                    // frees its pixel memory before the larger Base64 string is built.
                    imageBM.recycle();

                    // NO_WRAP keeps the Base64 text on one line, so no newline breaks the quoted
                    // JavaScript string literal.
                    res = "javascript:updateFile('" + Base64.encodeToString(imageBAOS.toByteArray(), Base64.NO_WRAP) + "', '" + mAttachImageFieldId + "')";

                    try {
                        imageBAOS.close();
                    } catch (IOException ignore) {

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    hideLoading();
                    // res is written in doInBackground and read here on the main thread; AsyncTask
                    // always runs onPostExecute after doInBackground has returned.
                    if (res == null)
                        DialogHelper.showErrorDialog(BaseWebViewActivity.this, getString(R.string.error_attachImage));
                    else
                        mWebView.loadUrl(res, NetworkUtil.getWomanWebViewHeaders());
                }
            }.execute(imagePath);
        } catch (OutOfMemoryError | NullPointerException e) {
            // Only errors thrown on this thread while the task is created or started reach this
            // catch; failures inside the background work are reported through res.
            DialogHelper.showErrorDialog(BaseWebViewActivity.this, getString(R.string.error_attachImage));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    protected void showLoading() {
        mProgress.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Lets anonymous listeners and subclasses pass this activity wherever an Activity is required.
     */
    protected Activity getActivity() {
        return this;
    }

    private void showWebViewError() {
        // Retry reloads the page through loadContent; closing the dialog finishes the screen.
        DialogHelper.showRetryDialog(this, R.string.error_loading, new DialogHelper.WomanDialogListener() {
            @Override
            public void onAction() {
                loadContent();

            }

            @Override
            public void onClose() {
                finish();
            }
        });
    }

    /**
     * Routes by URL prefix. For example, a URL that starts with URL_WOMAN_CALLBACK_ATTACH_IMAGE
     * goes to showAttachImage, and a plain link matching no prefix is loaded in place. Each
     * callback handler returns true, so the WebView never tries to load the callback URL itself.
     */
    protected boolean overrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "overrideUrlLoading: " + url);
        if (url != null) {
            if (url.startsWith(ServerApiUrls.URL_WOMAN_CALLBACK_SHOW_TAG)) {
                return showTag(url);
            } else if (url.startsWith(ServerApiUrls.URL_WOMAN_CALLBACK_SHOW_ARTICLE)) {
                return showArticle(url);
            } else if (url.startsWith(ServerApiUrls.URL_WOMAN_CALLBACK_ATTACH_IMAGE)) {
                return showAttachImage(url);
            } else if (url.startsWith(ServerApiUrls.URL_WOMAN_CALLBACK_AUTH_ERROR)) {
                return showAuthError();
            } else if (url.startsWith(ServerApiUrls.URL_WOMAN_CALLBACK_BANNER)) {
                return showBanner(url);
            }
        }
        // URLs that match no callback prefix land here and load in the same WebView with the app's
        // headers.
        mWebView.loadUrl(url, NetworkUtil.getWomanWebViewHeaders());
        return true;
    }

    private boolean showArticle(String url) {
        // Removes the prefix and decodes what remains into a Bundle. All six keys must be present,
        // otherwise nothing opens. A number that fails to parse is logged and no screen opens.
        Bundle params = NetworkUtil.decodeUrl(url.replace(ServerApiUrls.URL_WOMAN_CALLBACK_SHOW_ARTICLE, ""));
        if (params.containsKey("articleId") && params.containsKey("commentsQty") && params.containsKey("type") && params.containsKey("link")
                && params.containsKey("originalLink") && params.containsKey("name")) {
            try {
                Article article = new Article();
                article.setId(Integer.valueOf(params.getString("articleId")));
                article.setName(params.getString("name"));
                article.setCommentsQty(Integer.valueOf(params.getString("commentsQty")));
                article.setType(ArticleType.valueOf(Integer.valueOf(params.getString("type"))));
                article.setLink(params.getString("link"));
                article.setOriginalLink(params.getString("originalLink"));

                ArticleDetailsActivity.showActivity(getActivity(), article);
            } catch (NumberFormatException e) {
                Log.e(TAG, "NumberFormatException", e);
            }
        }
        return true;
    }

    private boolean showTag(String url) {
        // Needs both tagId and tagName; if one is missing or tagId is not a number, no screen
        // opens.
        Bundle params = NetworkUtil.decodeUrl(url.replace(ServerApiUrls.URL_WOMAN_CALLBACK_SHOW_TAG, ""));
        Log.d(TAG, "params=" + params);
        if (params.containsKey("tagId") && params.containsKey("tagName")) {
            try {
                ArticleTag tag = new ArticleTag();
                tag.setTagId(Integer.valueOf(params.getString("tagId")));
                tag.setTagName(params.getString("tagName"));

                TagsActivity.showActivity(getActivity(), tag);
            } catch (NumberFormatException e) {
                Log.e(TAG, "NumberFormatException", e);
            }
        }
        return true;
    }

    private boolean showAttachImage(String url) {
        // Everything after the prefix is taken as the field id; for example, the prefix followed
        // by avatar gives the id avatar. An empty remainder means no dialog is shown.
        mAttachImageFieldId = url.replace(ServerApiUrls.URL_WOMAN_CALLBACK_ATTACH_IMAGE, "");
        Log.d(TAG, "showAttachImage fieldId=" + mAttachImageFieldId);
        if (!TextUtils.isEmpty(mAttachImageFieldId)) {
            DialogHelper.showGetImageDialog(getActivity(), new DialogHelper.GetImageDialogListener() {

                @Override
                public void chooseImageFromGallery() {
                    // A fresh, date-based name is chosen for each pick and kept in the field, so
                    // onActivityResult can find the file later.
                    mAttachFileName = FileUtils.getFileNameFromDate();
                    DialogHelper.chooseImageFromGallery(getActivity(), REQUEST_GET_IMAGE_FROM_GALLERY);
                }

                @Override
                public void chooseImageFromCamera() {
                    try {
                        mAttachFileName = FileUtils.getFileNameFromDate();
                        // The camera is told to write into the temp file; if external storage is
                        // unavailable, a dialog is shown and no picker is launched.
                        DialogHelper.chooseImageFromCamera(getActivity(), REQUEST_GET_IMAGE_FROM_CAMERA, FileUtils.getTempFile(mAttachFileName));
                    } catch (ExternalMemoryUnAvailableException e) {
                        DialogHelper.showSdCardUnAvailable(getActivity());
                    }
                }
            });
        }
        return true;
    }

    private boolean showAuthError() {
        // Stored auth is deleted before the dialog appears, so it is gone whichever button is
        // pressed; both buttons finish the screen.
        SettingsUtils.deleteUserAuth(this);

        DialogHelper.showErrorDialog(this, getString(R.string.error_authExpire), new DialogHelper.WomanDialogListener() {

            @Override
            public void onClose() {
                finish();

            }

            @Override
            public void onAction() {
                finish();
            }
        });
        return true;
    }

    private boolean showBanner(String url) {
        // Opens the decoded url parameter in CustomArticleActivity; without that key nothing
        // happens.
        Bundle params = NetworkUtil.decodeUrl(url.replace(ServerApiUrls.URL_WOMAN_CALLBACK_BANNER, ""));
        if (params.containsKey("url")) {
            String bannerUrl = params.getString("url");
            CustomArticleActivity.showActivity(this, bannerUrl);
        }
        return true;
    }

    /**
     * Pauses or resumes the WebView by calling its onPause/onResume through reflection.
     *
     * @param pause - true to pause, false to resume
     */
    public void toggleWebViewState(boolean pause) {
        // Looks up the public no-argument method of that name on WebView and invokes it on
        // mWebView. Any lookup or invocation failure is only logged, and the WebView keeps its
        // current state.
        String name = pause ? "onPause" : "onResume";
        try {
            Class.forName("android.webkit.WebView").getMethod(name).invoke(mWebView);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Class Not Found Exception: " + name + e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "No such method: " + name + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Illegal Argument Exception: " + name + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Illegal Access: " + name + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Invocation Target Exception: " + name + e.getMessage(), e);
        }
    }
}
