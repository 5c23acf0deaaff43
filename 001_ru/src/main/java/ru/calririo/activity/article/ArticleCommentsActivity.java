/*
 * Lists the comments of one article and supports refreshing, paging and adding a comment. The
 * article comes from saved state or the intent extra; without it, creation throws. GetComments
 * does every load in one of three modes. FIRST and FORCE reset the article's paging counters and
 * replace the list. NEXT appends the following page when the last item becomes visible. After a
 * full load, the comment count is written to the database and returned to the caller as the
 * activity result. A new comment created on the child screen triggers a FIRST reload.
 */
package ru.calririo.activity.article;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.List;

import ru.calririo.R;
import ru.calririo.activity.BaseActivity;
import ru.calririo.adapters.ArticleCommentsAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleComment;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.UI.AdWiredSmallBannerHelper;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.UIHelper;

public class ArticleCommentsActivity extends BaseActivity implements View.OnClickListener {

    public static final String KEY_ARTICLE = "article";
    public static final String KEY_COMMENTS = "comments";
    public static final String RESULT_COMMENTS_QTY = "commentsQty";
    public static final int REQUEST_CREATE_COMMENT = 1;
    private static final String TAG = ArticleCommentsActivity.class.getSimpleName();
    private PullToRefreshListView commentsLV;
    private TextView mEmptyView;
    private View mProgress;
    private ArticleCommentsAdapter mAdapter;
    private Article mArticle;
    private AdWiredSmallBannerHelper mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_comments);


        mProgress = findViewById(R.id.progress);
        commentsLV = (PullToRefreshListView) findViewById(R.id.content);
        mEmptyView = (TextView) findViewById(R.id.empty);
        mEmptyView.setTypeface(FontUtil.getArialRegular());
        commentsLV.setEmptyView(mEmptyView);

        // Mode BOTH is set first, so the loading-layout proxy styles both the header and footer
        // layouts. Pulling is then limited to the start of the list.
        commentsLV.setMode(Mode.BOTH);
        ILoadingLayout loadingLayoutProxy = commentsLV.getLoadingLayoutProxy();
        loadingLayoutProxy.setLoadingDrawable(getResources().getDrawable(R.drawable.loading_big));
        loadingLayoutProxy.setTextTypeface(FontUtil.getArialRegular());
        loadingLayoutProxy.setTextColor(getResources().getColor(R.color.gray));
        loadingLayoutProxy.setPullLabel(getString(R.string.pull_refresh_pull_label));
        loadingLayoutProxy.setReleaseLabel(getString(R.string.pull_refresh_release_label));
        loadingLayoutProxy.setRefreshingLabel(getString(R.string.pull_refresh_refreshing_label));

        commentsLV.setMode(Mode.PULL_FROM_START);
        commentsLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-to-refresh reloads from the first page.
                new GetComments(GetComments.FORCE).execute();
            }
        });
        commentsLV.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Loads the next page only when no refresh is running, the article reports more
                // content and the network is available.
                if (!commentsLV.isRefreshing() && hasMoreContent()
                                && NetworkUtil.isNetworkAvailable()) {
                        // Blocks the pull gesture and shows the refresh state while the page
                        // loads. PULL_FROM_START is restored when the NEXT task finishes.
                        commentsLV.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
                        commentsLV.setRefreshing(false);
                        new GetComments(GetComments.NEXT).execute();
                }
            }
        });

        // Saved state takes priority over the intent extra.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ARTICLE)) {
            mArticle = (Article) savedInstanceState.getSerializable(KEY_ARTICLE);
        }
        if (mArticle == null && getIntent().getExtras() != null) {
            mArticle = (Article) getIntent().getSerializableExtra(KEY_ARTICLE);
        }

        if (mArticle == null) {
            throw new IllegalArgumentException("Article not passed");
        }

        this.mAdapter = new ArticleCommentsAdapter(this, mArticle);
        commentsLV.setAdapter(this.mAdapter);

        findViewById(R.id.btn_back).setOnClickListener(this);
        Button addComment = (Button) findViewById(R.id.btn_addComment);
        addComment.setOnClickListener(this);
        addComment.setTypeface(FontUtil.getGeorgiaRegular());

        // Restored comments are shown without a network request.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_COMMENTS)) {
            mAdapter.addArticleComments((List<ArticleComment>) savedInstanceState.getSerializable(KEY_COMMENTS));
            mAdapter.setAdsOffset(commentsLV);
        } else {
            commentsLV.setRefreshing(false);
            new GetComments(GetComments.FIRST).execute();
        }

        Point size = UIHelper.getScreenSize(this);
        mAdView = new AdWiredSmallBannerHelper(findViewById(R.id.adLayout), size.x);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CREATE_COMMENT:
                // A new comment was posted, so the list is reloaded from the first page.
                if (resultCode == RESULT_OK) {
                    commentsLV.setRefreshing(false);
                    new GetComments(GetComments.FIRST).execute();
                }
                break;
        }
    }

    protected boolean hasMoreContent() {
        // The paging flag is kept by the Article itself, which GetComments updates through its
        // load counters.
        return mArticle != null && mArticle.hasMoreContent();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_addComment:
                CreateArticleCommentActivity.showActivityForResult(this, REQUEST_CREATE_COMMENT, mArticle.getId(), mArticle.getEntityType());
                break;
        }
    }

    protected void showLoading() {
        mProgress.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mArticle != null) {
            outState.putSerializable(KEY_ARTICLE, mArticle);
        }
        // Only a non-empty list is saved, so an empty list is fetched again after recreation.
        if(mAdapter!=null && !mAdapter.isEmpty()) {
            outState.putSerializable(KEY_COMMENTS, mAdapter.getComments());
        }
    }

    /**
     * Loads comments in the background. mMode is one of FIRST, FORCE or NEXT and decides whether
     * paging restarts and whether the adapter is cleared.
     */
    private class GetComments extends AsyncTask<Void, Void, Boolean> {

        private List<ArticleComment> content;
        private String mError;
        private int mMode;

        public final static int FIRST = 1;
        public final static int FORCE = 2;
        public final static int NEXT = 3;

        public GetComments(int mode) {
            mMode = mode;
        }

        @Override
        protected void onPreExecute() {
            // The full-screen spinner appears only for an empty list; otherwise the pull indicator
            // shows progress.
            if (mAdapter.isEmpty())
                showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... objects) {
            // FIRST and FORCE restart paging by resetting the loaded count and start time. NEXT
            // keeps the values left by earlier loads.
            if (mMode != NEXT) {
                mArticle.setLoadedItemsCount(0);
                mArticle.setLoadStartTime(-1);
            }
            try {
                content = WomanApiUtil.getArticleComments(mArticle);
            } catch (WomanNetworkException e) {
                Log.e(TAG, "WomanNetworkException", e);
                mError = getString(R.string.error_loading);
                return false;
            } catch (WomanApiException e) {
                Log.e(TAG, "WomanApiException", e);
                mError = e.getMessage();
                return false;
            } catch (PVHttpClientException e) {
                Log.e(TAG, "PVHttpClientException", e);
                mError = getString(R.string.error_loading);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // Non-NEXT loads clear the list even when they fail, so a failed refresh leaves the
            // empty view with the error text.
            if (mMode != NEXT) {
                mEmptyView.setText(R.string.label_no_comments);
                mAdapter.clear();
            }
            if (!res) {
                showError(mError);
            } else if (content != null && !content.isEmpty()) {
                mAdapter.addArticleComments(content);
                if (mMode != NEXT) {
                    mAdapter.setAdsOffset(commentsLV);
                    Intent data = new Intent();
                    // The first comment's number is taken as the article's comment count. It is
                    // returned to the caller and stored in the database.
                    data.putExtra(RESULT_COMMENTS_QTY, content.get(0).getNumber());
                    DBHelper.getInstance().updateArticleQty(mArticle.getId(), content.get(0).getNumber());
                    setResult(RESULT_OK, data);
                }
            }

            // Always stops the refresh indicator. After NEXT it also restores pull-from-start,
            // which was turned off when paging began.
            commentsLV.onRefreshComplete();
            if(mMode == NEXT){
                commentsLV.setMode(Mode.PULL_FROM_START);
            }
            hideLoading();
        }
    }
    
    /**
     * Sets the empty-view text for the error case and shows the message in a dialog.
     */
    private void showError(String error) {
        mEmptyView.setText(R.string.error_emptyPullRefresh);
        DialogHelper.showErrorDialog(this, error);
    }

    /**
     * The caller gets RESULT_COMMENTS_QTY back through onActivityResult after a successful full
     * load.
     */
    public static void showActivityForResult(Activity act, Article article, int requestCode) {
        Intent comments = new Intent(act, ArticleCommentsActivity.class);
        comments.putExtra(KEY_ARTICLE, article);
        act.startActivityForResult(comments, requestCode);
    }

}
