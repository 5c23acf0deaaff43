/*
 * Runs a forum topic search by keyword on top of BaseSearch, using its inherited search request,
 * listener, context and loading and error helpers. search stores the keyword and starts a first
 * load, which clears the adapter and resets paging. getMoreResults reuses the same request to
 * append the next page. Each load is a GetTopics background task that fills the adapter and
 * reports completion to the listener, whether it succeeds or not.
 */
package ru.calririo.activity.search;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.List;

import ru.calririo.R;
import ru.calririo.adapters.TopicsAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.ForumTopic;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;

public class TopicsSearch extends BaseSearch {
    public static final String TAG = TopicsSearch.class.getSimpleName();

    private final PullToRefreshListView mListView;
    public TopicsAdapter mAdapter;

    /**
     * The list view is kept only so the adapter can compute its ads offset after a first page.
     */
    public TopicsSearch(final Context context, View progress, PullToRefreshListView listView) {
        super(context, progress);
        mAdapter = new TopicsAdapter(context, true);
        mListView = listView;
    }

    @Override
    public void search(final String keyword) {
        // The keyword must be set before the task starts, because the background call reads it
        // from the shared request.
        mSearchRequest.setKeyword(keyword);
        mOnSearchListener.onSearchStart();
        new GetTopics(GetTopics.FIRST).execute();
    }

    @Override
    public void getMoreResults() {
        // Keeps the keyword and paging state of the previous search; no reset happens for MORE.
        mOnSearchListener.onSearchStart();
        new GetTopics(GetTopics.MORE).execute();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    private class GetTopics extends AsyncTask<Void, Void, Boolean> {

        public static final int FIRST = 1;
        public static final int MORE = 2;

        private List<ForumTopic> content;
        private int mMode;
        private String mError;

        public GetTopics(final int mode) {
            mMode = mode;
        }

        @Override
        protected void onPreExecute() {
            // A new search empties the adapter before the request, so the full progress view
            // appears while it runs; a MORE load with rows already present shows none.
            if (mMode == FIRST) {
                mAdapter.clear();
            }
            if (mAdapter.isEmpty())
                showLoading();
        }

        @Override
        protected Boolean doInBackground(final Void... voids) {
            // A FIRST load restarts paging with start time -1 and count 0; MORE keeps what the
            // previous page left.
            if (mMode != MORE) {
                mSearchRequest.setLoadStartTime(-1);
                mSearchRequest.setLoadedItemsCount(0);
            }
            try {
                content = WomanApiUtil.searchTopicsByKeyword(mSearchRequest);
            } catch (final WomanNetworkException e) {
                Log.e(TAG, "WomanNetworkException", e);
                mError = mContext.getString(R.string.error_loading);
                return false;
            } catch (final WomanApiException e) {
                Log.e(TAG, "WomanApiException", e);
                mError = e.getMessage();
                return false;
            } catch (final PVHttpClientException e) {
                Log.e(TAG, "PVHttpClientException", e);
                mError = mContext.getString(R.string.error_loading);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean res) {
            // A failed or null result leaves the adapter unchanged; the ads offset is computed
            // only for the first page.
            if (!res) {
                showError(mError);
            } else if (content != null) {
                mAdapter.addTopics(content);
                if (mMode == FIRST) {
                    mAdapter.setAdsOffset(mListView);
                }
            }
            // The listener is told the search finished whatever the outcome, pairing with the
            // onSearchStart call made when the load began.
            if (mOnSearchListener != null) {
                mOnSearchListener.onSearchComplete();
            }

            hideLoading();
        }
    }
}
