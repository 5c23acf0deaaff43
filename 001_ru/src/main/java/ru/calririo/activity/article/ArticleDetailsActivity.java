/*
 * Shows one article in the inherited web view and loads it according to its type: PHOTO and
 * GALLERY articles first fetch their photo list through GetArticleGalleryTask, while other types
 * load the article link directly. Links the page tries to open are checked for the gallery and
 * comments callback prefixes, and those screens are started with REQUEST_UPDATE_COMMENTS so
 * onActivityResult can refresh the count on the comments button. Favorite state is kept in
 * DBHelper, and each time it is read or toggled the web view cache mode is switched with it, so a
 * favorite is read from the app cache when a copy is there. mGalleryImages is shared between the
 * background task, which fills it, and showGallery, which reuses it once it holds photos.
 */
package ru.calririo.activity.article;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.welviria.httpclient.exception.PVHttpClientException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.BaseWebViewActivity;
import ru.calririo.activity.ShareActivity;
import ru.calririo.api.ServerApiUrls;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticlePhoto;
import ru.calririo.entity.ArticleType;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;

public class ArticleDetailsActivity extends BaseWebViewActivity {

    /**
     * Used for both the comments screen and the gallery screen, since either can return a new
     * comment count under RESULT_COMMENTS_QTY.
     */
    private static final int REQUEST_UPDATE_COMMENTS = 3;
    private static final String KEY_ARTICLE = "article";

    /**
     * App cache limit of 25 * 1024 * 1024 = 26,214,400 bytes, applied only while the article is a
     * favorite.
     */
    private static final int CACHE_SIZE = 25 * 1024 * 1024;

    private Article mArticle;
    private List<ArticlePhoto> mGalleryImages;

    private Button mCommentBtn;
    private Button mAddToFavoriteBtn;
    private Button mDelFromFavoriteBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Do this before super.onCreate()
        if (getIntent().getExtras() != null) {
            mArticle = (Article) getIntent().getSerializableExtra(KEY_ARTICLE);
        }
        // Throwing here means every later method can use mArticle without a null check.
        if (mArticle == null) {
            throw new IllegalArgumentException("article is null");
        }

        super.onCreate(savedInstanceState, R.layout.activity_article_details);

        mCommentBtn = (Button) findViewById(R.id.btn_comments);
        mCommentBtn.setTypeface(FontUtil.getArialBold());
        mCommentBtn.setText(String.valueOf(mArticle.getCommentsQty()));
        mCommentBtn.setOnClickListener(this);

        mAddToFavoriteBtn = (Button) findViewById(R.id.btn_addFavorite);
        mAddToFavoriteBtn.setOnClickListener(this);
        mDelFromFavoriteBtn = (Button) findViewById(R.id.btn_delFavorite);
        mDelFromFavoriteBtn.setOnClickListener(this);

        findViewById(R.id.btn_share).setOnClickListener(this);

        configureFavButton();

        // EXTERNAL and CUSTOM articles get no comments button; configureFavButton hides both
        // favorite buttons for them as well.
        if (mArticle.getType() == ArticleType.EXTERNAL || mArticle.getType() == ArticleType.CUSTOM) {
            mCommentBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_UPDATE_COMMENTS:
                // A cancelled or empty result keeps the old count, and a missing key falls back to
                // the current count.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        mArticle.setCommentsQty(extras.getInt(ArticleCommentsActivity.RESULT_COMMENTS_QTY, mArticle.getCommentsQty()));
                        mCommentBtn.setText(String.valueOf(mArticle.getCommentsQty()));
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * With cache on, pages come from the cache when present and from the network otherwise, stored
     * in the app's cache directory. With cache off, only the app cache flag and cache mode are
     * reset; DOM storage and file access keep whatever the true branch set.
     */
    private void configureWebView(boolean cache) {
        WebSettings settings = mWebView.getSettings();
        if (cache) {
            settings.setDomStorageEnabled(true);
            settings.setAppCacheMaxSize(CACHE_SIZE);
            File cacheDir = WomanApp.getInstance().getCacheDir();
            if (cacheDir != null) {
                settings.setAppCachePath(cacheDir.getAbsolutePath());
            }
            settings.setAppCacheEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            settings.setAppCacheEnabled(false);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    /**
     * Rereads favorite state from the database and matches the buttons and cache to it: exactly
     * one of add or delete is visible for ordinary articles, and neither for EXTERNAL or CUSTOM
     * ones, which are never cached.
     */
    private void configureFavButton() {
        if (mArticle.getType() != ArticleType.EXTERNAL && mArticle.getType() != ArticleType.CUSTOM) {
            if (DBHelper.getInstance().isFavoriteContain(mArticle)) {
                mAddToFavoriteBtn.setVisibility(View.GONE);
                mDelFromFavoriteBtn.setVisibility(View.VISIBLE);

                configureWebView(true);
            } else {
                mAddToFavoriteBtn.setVisibility(View.VISIBLE);
                mDelFromFavoriteBtn.setVisibility(View.GONE);

                configureWebView(false);
            }
        } else {
            mAddToFavoriteBtn.setVisibility(View.GONE);
            mDelFromFavoriteBtn.setVisibility(View.GONE);

            configureWebView(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a favorite toggled in the gallery is shown here
        // too.
        configureFavButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_comments:
                showComments();
                break;
            case R.id.btn_addFavorite:
                // Each toggle writes to the database first, then flips the buttons and cache mode
                // directly instead of rereading the state.
                DBHelper.getInstance().addToFavorite(mArticle);
                mAddToFavoriteBtn.setVisibility(View.GONE);
                mDelFromFavoriteBtn.setVisibility(View.VISIBLE);

                configureWebView(true);
                break;
            case R.id.btn_share:
                ShareActivity.showActivity(this, mArticle.getOriginalLink());
                break;
            case R.id.btn_delFavorite:
                DBHelper.getInstance().deleteFromFavorite(mArticle);
                mAddToFavoriteBtn.setVisibility(View.VISIBLE);
                mDelFromFavoriteBtn.setVisibility(View.GONE);

                configureWebView(false);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void showComments() {
        ArticleCommentsActivity.showActivityForResult(this, mArticle, REQUEST_UPDATE_COMMENTS);
    }

    @Override
    protected void loadContent() {
        // Gallery-type articles fetch their photo list before the page; the task started without a
        // photo id then calls loadArticle itself.
        switch (mArticle.getType()) {
            case PHOTO:
            case GALLERY:
                loadArticleGallery();
                break;
            default:
                loadArticle();
                break;
        }
    }

    private void loadArticle() {
        mWebView.loadUrl(mArticle.getLink(), NetworkUtil.getWomanWebViewHeaders());
    }

    /**
     * Fetches photos without opening the gallery; the page is loaded when the fetch ends, whether
     * or not it succeeded.
     */
    public void loadArticleGallery() {
        new GetArticleGalleryTask().execute();
    }

    /**
     * Fetches photos and then opens the gallery at photoId; a failed fetch offers a retry dialog.
     */
    public void loadArticleGalleryAndShow(int photoId) {
        new GetArticleGalleryTask(photoId).execute();
    }

    @Override
    protected boolean overrideUrlLoading(WebView view, String url) {
        // Returning true consumes the URL, so these callback links never load in the web view; any
        // other URL goes to the base class.
        if (url != null) {
            if (url.startsWith(ServerApiUrls.URL_WOMAN_CALLBACK_IMAGE_GALLERY)) {
                return showArticleGallery(url);
            } else if (url.startsWith(ServerApiUrls.URL_WOMAN_CALLBACK_COMMENTS)) {
                showComments();
                return true;
            }
        }

        return super.overrideUrlLoading(view, url);
    }

    /**
     * The photo id is whatever follows the callback prefix: the prefix followed by 42 gives 42,
     * while a non-numeric suffix throws, the exception is ignored and id stays 0. The URL is
     * consumed even for non-gallery articles, which then do nothing.
     */
    private boolean showArticleGallery(String url) {
        if (mArticle.getType() == ArticleType.GALLERY || mArticle.getType() == ArticleType.PHOTO) {
            int id = 0;
            try {
                id = Integer.valueOf(url.replace(ServerApiUrls.URL_WOMAN_CALLBACK_IMAGE_GALLERY, ""));
            } catch (Exception e) {
            }

            showGallery(id);
        }
        return true;
    }

    /**
     * Fetches the photo list on first use. The task then calls back here with the same id once a
     * non-empty list has arrived.
     */
    private void showGallery(int photoId) {
        if (mGalleryImages == null || mGalleryImages.isEmpty()) {
            loadArticleGalleryAndShow(photoId);
        } else {
            // The gallery is started with REQUEST_UPDATE_COMMENTS, so a comment count changed
            // there comes back through onActivityResult.
            ArticleGalleryActivity.showActivityForResult(this, mArticle, (ArrayList<ArticlePhoto>) mGalleryImages, photoId, REQUEST_UPDATE_COMMENTS);
        }
    }

    private class GetArticleGalleryTask extends AsyncTask<Void, Void, Boolean> {

        private int mPhotoId = 0;
        /**
         * Set only by the id constructor; in that mode the gallery is opened after loading instead
         * of the article page being loaded.
         */
        private boolean mShowGalleryAfterLoad;
        /**
         * Written on the background thread and read in onPostExecute as the retry dialog's
         * message.
         */
        String mError;

        public GetArticleGalleryTask() {

        }

        public GetArticleGalleryTask(int photoId) {
            mShowGalleryAfterLoad = true;
            mPhotoId = photoId;
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Assigns the shared list directly from the worker thread; a null result counts as
                // a failure.
                mGalleryImages = WomanApiUtil.getArticleGallery(mArticle.getId());
                if (mGalleryImages != null) {
                    return true;
                } else {
                    mError = getString(R.string.error_loading);
                }
            } catch (WomanNetworkException e) {
                Log.e(TAG, "WomanNetworkException", e);
                mError = getString(R.string.error_loading);
            } catch (WomanApiException e) {
                Log.e(TAG, "WomanApiException", e);
                // API errors show the server's message; network and HTTP client errors show the
                // generic loading error.
                mError = e.getMessage();
            } catch (PVHttpClientException e) {
                Log.e(TAG, "PVHttpClientException", e);
                mError = getString(R.string.error_loading);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Without a target photo this task came from loadContent, so the article page is
            // loaded now on any outcome.
            if (!mShowGalleryAfterLoad) {
                loadArticle();
            }

            if (mGalleryImages != null && !mGalleryImages.isEmpty()) {
                // A PHOTO article opens the gallery right after the first fetch with photo id 0,
                // which the gallery maps to the first photo unless some photo has that id.
                if (mArticle.getType() == ArticleType.PHOTO || mShowGalleryAfterLoad) {
                    showGallery(mPhotoId);
                }
            } else if (!success && mShowGalleryAfterLoad) {
                DialogHelper.showRetryDialog(ArticleDetailsActivity.this, mError, new DialogHelper.WomanDialogListener() {
                    @Override
                    public void onAction() {
                        if (mShowGalleryAfterLoad) {
                            loadArticleGalleryAndShow(mPhotoId);
                        } else {
                            loadArticleGallery();
                        }
                    }

                    @Override
                    public void onClose() {

                    }
                });
            }
            // Pairs with showLoading in onPreExecute and runs on every outcome.
            hideLoading();
        }
    }

    /**
     * The article is passed as a Serializable extra; onCreate throws if it is missing.
     */
    public static void showActivity(Context ctx, Article article) {
        Intent articleView = new Intent(ctx, ArticleDetailsActivity.class);
        articleView.putExtra(KEY_ARTICLE, article);
        ctx.startActivity(articleView);
    }
}
