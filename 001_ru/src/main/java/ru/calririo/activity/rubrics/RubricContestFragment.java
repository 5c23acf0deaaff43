/*
 * Shows a rubric's articles in a pull-to-refresh list that loads the next page when the last item
 * comes into view, with a local database as fallback and cache. Every load runs through GetContent
 * in one of three modes: FIRST on activity creation, FORCE on pull-to-refresh and NEXT for paging.
 * Non-NEXT loads reset the rubric's paging state and replace the rubric's stored rows with fresh
 * server data. They read the stored rows instead when the server call fails or the cached data is
 * still fresh. NEXT loads append. The inherited mRubric carries the paging state and last update
 * time shared between loads.
 */
package ru.calririo.activity.rubrics;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.ArrayList;
import java.util.Date;

import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.adapters.ArticleAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.Article;
import ru.calririo.entity.Rubric;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;

public class RubricContestFragment extends BaseRubricContentFragment {

    private static final String TAG = RubricContestFragment.class.getSimpleName();

    public static final int CONTEST_MAIN_ID = 277;
    public static final int CONTEST_NEW_ID = 301;
    public static final int CONTEST_RESULT_ID = 13672249;

    private PullToRefreshListView articlesLV;
    private ArticleAdapter mAdapter;

    /**
     * The shared DBHelper instance is taken when the field is initialized and used for deletes,
     * inserts and reads from the background thread.
     */
    private DBHelper mDbHelper = DBHelper.getInstance();

    public static RubricContestFragment newInstance(Rubric rubric) {

        RubricContestFragment fragment = new RubricContestFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(RUBRIC_KEY, rubric);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rubric_contest, container, false);

        progress = view.findViewById(R.id.progress);
        articlesLV = (PullToRefreshListView) view.findViewById(R.id.content);
        TextView emptyView = (TextView) view.findViewById(R.id.empty);
        emptyView.setTypeface(FontUtil.getArialRegular());
        articlesLV.setEmptyView(emptyView);
        // Both ends are enabled while the loading layout proxy is styled; the mode is narrowed to
        // pull-from-start further down.
        articlesLV.setMode(PullToRefreshBase.Mode.BOTH);

        ILoadingLayout loadingLayoutProxy = articlesLV.getLoadingLayoutProxy();
        loadingLayoutProxy.setLoadingDrawable(getResources().getDrawable(R.drawable.loading_big));
        loadingLayoutProxy.setTextTypeface(FontUtil.getArialRegular());
        loadingLayoutProxy.setTextColor(getResources().getColor(R.color.gray));
        loadingLayoutProxy.setPullLabel(getString(R.string.pull_refresh_pull_label));
        loadingLayoutProxy.setReleaseLabel(getString(R.string.pull_refresh_release_label));
        loadingLayoutProxy.setRefreshingLabel(getString(R.string.pull_refresh_refreshing_label));

        articlesLV.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        articlesLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // FORCE always skips the freshness check and goes to the server, falling back to
                // the database if the network fails.
                new GetContent(GetContent.FORCE).execute();
            }
        });

        articlesLV.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {

                // The next page is requested only when no refresh is running, the base class
                // reports more content, and a network is available.
                if (!articlesLV.isRefreshing() && hasMoreContent() && NetworkUtil.isNetworkAvailable()) {
                    // MANUAL_REFRESH_ONLY blocks pull gestures while the page loads. onPostExecute
                    // restores PULL_FROM_START when the NEXT task ends.
                    articlesLV.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
                    articlesLV.setRefreshing(false);
                    new GetContent(GetContent.NEXT).execute();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // A new empty adapter is created on every creation and no state is saved, so the FIRST
        // load repopulates it from the database or the server.
        mAdapter = new ArticleAdapter(getActivity());
        articlesLV.setAdapter(mAdapter);
        // Shows the refresh indicator for the first load; onRefreshComplete in onPostExecute ends
        // it.
        articlesLV.setRefreshing(false);
        new GetContent(GetContent.FIRST).execute();

    }


    private void showError(String error) {

        // Unlike the other rubric screens, this dialog has no retry action; the user pulls to
        // refresh instead.
        DialogHelper.showErrorDialog(getActivity(), error);

    }

    private class GetContent extends AsyncTask<Void, Void, Boolean> {

        public static final int FIRST = 1;
        public static final int FORCE = 2;
        public static final int NEXT = 3;

        private ArrayList<Article> content;
        private String mError;
        private int mMode;

        /**
         * A NEXT request in offline mode becomes a FIRST load and restores pull-from-start. For
         * example, scrolling to the end while offline reloads the first page from the database if
         * the data is fresh, or tries the server if it is stale.
         */
        public GetContent(int mode) {

            if (mode == GetContent.NEXT && WomanApp.getInstance().isOfflineMode()) {
                articlesLV.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                mMode = GetContent.FIRST;
            } else {
                mMode = mode;
            }
        }

        @Override
        protected void onPreExecute() {

            // The full-screen progress is shown only for an empty list; otherwise the
            // pull-to-refresh indicator is the only feedback.
            if (mAdapter.isEmpty()) {
                showLoading();
            }
        }

        @Override
        protected Boolean doInBackground(Void... objects) {

            // Saved so the paging state can be put back if the server call fails and the stored
            // rows are shown instead.
            int loadedItemsCount = mRubric.getLoadedItemsCount();
            long loadArticleStartTime = mRubric.getLoadStartTime();

            // cached content older than five minutes is reloaded from the server
            if ((new Date()).getTime() - mRubric.getLastUpdate() > Rubric.CACHE_TIME || mMode != GetContent.FIRST) {

                if (mMode != GetContent.NEXT) {//first loading or refresh
                    mRubric.setLoadedItemsCount(0);
                    mRubric.setLoadStartTime(-1L);
                }
                try {
                    // Only the first element of the returned pair is used. The rubric's paging
                    // state set above is passed in with it.
                    content = WomanApiUtil.getRubricContent(mRubric).first;

                    if (mMode != GetContent.NEXT) {
                        // Delete before insert, so a first load or refresh replaces the stored
                        // rows while NEXT adds to them.
                        mDbHelper.deleteRubricContent(mRubric.getRubricId());
                    }
                    mDbHelper.insertArticles(mRubric.getRubricId(), content);
                    // A successful server call ends offline mode, so later NEXT requests are no
                    // longer downgraded to FIRST.
                    if (WomanApp.getInstance().isOfflineMode()) {
                        WomanApp.getInstance().setOfflineMode(false);
                    }
                    return true;

                } catch (WomanNetworkException e) {
                    // Network and HTTP failures fall through to the database fallback below; only
                    // an API error ends the task with false.
                    Log.e(TAG, "WomanNetworkException", e);
                } catch (WomanApiException e) {
                    Log.e(TAG, "WomanApiException", e);
                    mError = e.getMessage();
                    return false;
                } catch (PVHttpClientException e) {
                    Log.e(TAG, "PVHttpClientException", e);
                }
            }
            // Reached when the data was fresh or the server failed. A failed NEXT load keeps
            // content null and still returns true, so nothing is appended and no error is shown.
            if (content == null && mMode != GetContent.NEXT) {
                mRubric.setLoadedItemsCount(loadedItemsCount);
                mRubric.setLoadStartTime(loadArticleStartTime);
                content = mDbHelper.getArticles(mRubric.getRubricId());
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {

            // The list is cleared for FIRST and FORCE even when the result is an error, so an API
            // error during refresh leaves an empty list.
            if (mMode == GetContent.FIRST || mMode == GetContent.FORCE) {
                mAdapter.clear();
            }

            if (!res) {
                showError(mError);
            } else if (content != null) {
                mAdapter.addArticles(content);
                if (mMode == GetContent.FIRST || mMode == GetContent.FORCE) {
                    // The ads offset is recomputed only when the list was rebuilt, not when a page
                    // is appended.
                    mAdapter.setAdsOffset(articlesLV);
                }
            }
            articlesLV.onRefreshComplete();
            if (mMode == GetContent.NEXT) {
                articlesLV.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            hideLoading();
        }

    }
}
