/*
 * Shows the articles attached to one article tag in a pull-to-refresh list and lets the user add
 * or remove that tag from favorites. The tag comes from saved state or the launching intent, and
 * it also carries the paging position. The background GetArticles task resets that position for a
 * first load or a pull refresh, and leaves it alone when the last row comes into view to fetch the
 * next page. The list mode, its refreshing flag and the adapter are shared between the scroll
 * listener and the task, which restores the pull mode when a page load ends. Saved state keeps the
 * tag and the loaded articles, so recreating the screen skips the network.
 */
package ru.calririo.activity.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.List;

import ru.calririo.R;
import ru.calririo.activity.BaseActivity;
import ru.calririo.adapters.ArticleAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleTag;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;

public class TagsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = TagsActivity.class.getSimpleName();

    /**
     * Used both as the intent extra key in showActivity and as the saved-state key for the tag.
     */
    public static final String KEY_TAG = "tag";
    /**
     * Saved-state key for the adapter's article list, written only when the adapter has items.
     */
    public static final String KEY_ARTICLES = "articles";

    private PullToRefreshListView mArticlesLV;
    private View mProgress;
    private ArticleTag mTag;
    private ArticleAdapter mAdapter;
    private Button mAddToFavoriteBtn;
    private Button mDelFromFavoriteBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags);

        // Saved state wins over the intent, so a recreated screen keeps the tag with its current
        // paging position rather than the one first passed in.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TAG)) {
            mTag = (ArticleTag) savedInstanceState.getSerializable(KEY_TAG);
        }
        if (mTag == null && getIntent().getExtras() != null) {
            mTag = (ArticleTag) getIntent().getSerializableExtra(KEY_TAG);
        }

        // Nothing below works without a tag, so the screen fails at once if neither source
        // supplied one.
        if (mTag == null) {
            throw new IllegalArgumentException("Tag not passed");
        }

        mProgress = findViewById(R.id.progress);
        mArticlesLV = (PullToRefreshListView) findViewById(R.id.content);
        TextView tagName = (TextView) findViewById(R.id.tagName);
        tagName.setTypeface(FontUtil.getArialBold());
        tagName.setText(mTag.getTagName());

        final TextView emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setTypeface(FontUtil.getArialRegular());
        mArticlesLV.setEmptyView(emptyView);

        // The loading-layout styling below is applied while the mode is BOTH so it reaches the
        // layouts at both list ends; afterwards only pulling from the top is allowed.
        mArticlesLV.setMode(PullToRefreshBase.Mode.BOTH);
        final ILoadingLayout loadingLayoutProxy = mArticlesLV.getLoadingLayoutProxy();
        loadingLayoutProxy.setLoadingDrawable(getResources().getDrawable(R.drawable.loading_big));
        loadingLayoutProxy.setTextTypeface(FontUtil.getArialRegular());
        loadingLayoutProxy.setTextColor(getResources().getColor(R.color.gray));
        loadingLayoutProxy.setPullLabel(getString(R.string.pull_refresh_pull_label));
        loadingLayoutProxy.setReleaseLabel(getString(R.string.pull_refresh_release_label));
        loadingLayoutProxy.setRefreshingLabel(getString(R.string.pull_refresh_refreshing_label));
        mArticlesLV.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        mArticlesLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                // A pull from the top reloads from the first page: the task resets the tag's
                // paging state and replaces the list.
                new GetArticles(GetArticles.FORCE).execute();
            }
        });
        mArticlesLV.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                Log.d(TAG, "onLastItemVisible hasMore=" + mTag.hasMoreContent());
                // вызываем загрузу след данных
                if (!mArticlesLV.isRefreshing() && hasMoreContent() && NetworkUtil.isNetworkAvailable()) {
                    Log.d(TAG, "onLastItemVisible start loading=" + mTag.hasMoreContent());
                    // MANUAL_REFRESH_ONLY blocks a user pull while the page loads, and
                    // setRefreshing makes isRefreshing() true, so repeated last-item callbacks are
                    // ignored until onRefreshComplete runs in GetArticles.onPostExecute.
                    mArticlesLV.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
                    mArticlesLV.setRefreshing(false);
                    new GetArticles(GetArticles.NEXT).execute();
                }
            }
        });

        mAdapter = new ArticleAdapter(this);
        mArticlesLV.setAdapter(mAdapter);

        mAddToFavoriteBtn = (Button) findViewById(R.id.btn_addFavorite);
        mAddToFavoriteBtn.setOnClickListener(this);
        mDelFromFavoriteBtn = (Button) findViewById(R.id.btn_delFavorite);
        mDelFromFavoriteBtn.setOnClickListener(this);

        final View back = findViewById(R.id.btn_back);
        back.setOnClickListener(this);

        // Only a fresh start, or saved state without articles, hits the network; otherwise the
        // saved articles are put back and the ads offset is recomputed for them.
        if (savedInstanceState == null || !savedInstanceState.containsKey(KEY_ARTICLES)) {
            // грузим данные
            mArticlesLV.setRefreshing(false);
            new GetArticles(GetArticles.FIRST).execute();
        } else {
            mAdapter.addArticles((List<Article>) savedInstanceState.getSerializable(KEY_ARTICLES));
            mAdapter.setAdsOffset(mArticlesLV);
        }

        configureFavButton();
    }

    /**
     * Reads the favorite state from the database so exactly one of the two buttons is visible.
     */
    private void configureFavButton() {
        if (DBHelper.getInstance().isFavoriteContain(mTag)) {
            mAddToFavoriteBtn.setVisibility(View.GONE);
            mDelFromFavoriteBtn.setVisibility(View.VISIBLE);
        } else {
            mAddToFavoriteBtn.setVisibility(View.VISIBLE);
            mDelFromFavoriteBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the favorite state each time the screen returns to the foreground, in addition
        // to the check in onCreate.
        configureFavButton();
    }

    /**
     * False when there is no tag; otherwise the tag's own flag, consulted by the last-item
     * listener.
     */
    protected boolean hasMoreContent() {
        return mTag != null && mTag.hasMoreContent();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_addFavorite:
                // The database is written first and the buttons are swapped directly, without
                // re-querying as configureFavButton does.
                DBHelper.getInstance().addToFavorite(mTag);
                mAddToFavoriteBtn.setVisibility(View.GONE);
                mDelFromFavoriteBtn.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_delFavorite:
                DBHelper.getInstance().deleteFromFavorite(mTag);
                mAddToFavoriteBtn.setVisibility(View.VISIBLE);
                mDelFromFavoriteBtn.setVisibility(View.GONE);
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
     * Loads one page of articles for mTag off the main thread; the mode decides whether paging is
     * reset and the list replaced (FIRST, FORCE) or the page appended (NEXT).
     */
    private class GetArticles extends AsyncTask<Void, Void, Boolean> {

        public static final int FIRST = 1;
        public static final int FORCE = 2;
        public static final int NEXT = 3;

        private String mError;
        private List<Article> content;
        private int mMode;

        public GetArticles(final int mode) {
            mMode = mode;
        }

        @Override
        protected void onPreExecute() {
            // The full-screen progress view is shown only for an empty list; with rows present,
            // the pull-to-refresh indicator is the only sign of loading.
            if (mAdapter.isEmpty())
                showLoading();
        }

        @Override
        protected Boolean doInBackground(final Void... voids) {
            // FIRST and FORCE restart paging by setting start time -1 and count 0 on the shared
            // tag before the search call reads it; NEXT keeps the values left by the previous
            // page.
            if (mMode != NEXT) {
                mTag.setLoadStartTime(-1);
                mTag.setLoadedItemsCount(0);
            }
            try {
                content = WomanApiUtil.searchArticlesByTag(mTag);
            } catch (final WomanNetworkException e) {
                Log.e(TAG, "WomanNetworkException", e);
                mError = getString(R.string.error_loading);
                return false;
            } catch (final WomanApiException e) {
                Log.e(TAG, "WomanApiException", e);
                mError = e.getMessage();
                return false;
            } catch (final PVHttpClientException e) {
                Log.e(TAG, "PVHttpClientException", e);
                mError = getString(R.string.error_loading);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean res) {
            // Old rows are dropped for FIRST and FORCE even when the load failed, so a failed pull
            // refresh, for example, ends with an empty list, the empty view and an error dialog.
            if (mMode == FIRST || mMode == FORCE) {
                mAdapter.clear();
            }

            if (!res) {
                showError(mError);
            } else if (content != null) {
                mAdapter.addArticles(content);
                if (mMode == FIRST || mMode == FORCE) {
                    mAdapter.setAdsOffset(mArticlesLV);
                }
            }

            // Ends the pull indicator in every outcome; after a NEXT load, the pull-from-top mode
            // that the last-item listener disabled is restored.
            mArticlesLV.onRefreshComplete();
            if (mMode == NEXT) {
                mArticlesLV.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            hideLoading();
        }
    }

    /**
     * Stores the tag with its current paging state and, only if the adapter has items, the loaded
     * articles, which onCreate restores instead of loading again.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTag != null) {
            outState.putSerializable(KEY_TAG, mTag);
        }
        if (mAdapter != null && !mAdapter.isEmpty()) {
            outState.putSerializable(KEY_ARTICLES, mAdapter.getArticles());
        }
    }

    /**
     * Starts this screen for a tag, passing it under KEY_TAG, which onCreate requires.
     */
    public static void showActivity(Context ctx, ArticleTag tag) {
        Intent search = new Intent(ctx, TagsActivity.class);
        search.putExtra(KEY_TAG, tag);
        ctx.startActivity(search);
    }

    private void showError(final String error) {
        DialogHelper.showErrorDialog(this, error);
    }

}
