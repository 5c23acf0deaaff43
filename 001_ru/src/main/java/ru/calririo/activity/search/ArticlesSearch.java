/*
 * Runs keyword searches for articles on a background AsyncTask and feeds the results into an
 * ArticleAdapter that the list shows. search loads a first page with the paging fields of the
 * shared Search request reset, and getMoreResults loads the next page and appends it. Each run
 * reports its start and end to the OnSearchListener and toggles the inherited progress view.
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
import ru.calririo.adapters.ArticleAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.Article;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;

public class ArticlesSearch extends BaseSearch {

    public static final String TAG = ArticlesSearch.class.getSimpleName();
    /**
     * Used only to place ads in the adapter once a first page has arrived.
     */
    private final PullToRefreshListView mListView;

    public ArticleAdapter mAdapter;
    
    public ArticlesSearch(final Context context, final View progress,
            final PullToRefreshListView listView) {
        super(context, progress);
        mAdapter = new ArticleAdapter(context);
        mListView = listView;
    }

    @Override
    public void search(String keyword) {
        // The keyword stays on the request so later getMoreResults calls page through the same
        // query. A listener must be set before this call because it is notified at once.
        mSearchRequest.setKeyword(keyword);
        
        mOnSearchListener.onSearchStart();
        new GetArticles(GetArticles.FIRST).execute();      
    }

    public void getMoreResults(){
        mOnSearchListener.onSearchStart();
        new GetArticles(GetArticles.MORE).execute();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }
    
    /**
     * FIRST clears the adapter and resets paging, while MORE keeps both and appends. The results
     * and the error text pass from doInBackground to onPostExecute through fields.
     */
    private class GetArticles extends AsyncTask<Void, Void, Boolean> {
        public final static int FIRST = 1;
        public final static int MORE = 2;

        private int mMode;
        private List<Article> content;
        private String mError;

        public GetArticles(int mode) {
            mMode = mode;
        }

        @Override
        protected void onPreExecute() {
            if (mMode == FIRST) {
                mAdapter.clear();
            }
            // A FIRST run has just emptied the adapter, so the progress view shows. A MORE run
            // over existing rows leaves it hidden.
            if(mAdapter.isEmpty()){
                showLoading();
            }
        }

        @Override
        protected Boolean doInBackground(Void... objects) {            
            if(mMode != MORE){
                // Only a first-page run resets the start time and loaded count, so a MORE run
                // continues from the request's current paging state.
                mSearchRequest.setLoadStartTime(-1);
                mSearchRequest.setLoadedItemsCount(0);
            }                           
            try {
                content = WomanApiUtil.searchArticlesByKeyword(mSearchRequest);
            } catch (WomanNetworkException e) {
                Log.e(TAG, "WomanNetworkException", e);
                mError = mContext.getString(R.string.error_loading);
                return false;
            } catch (WomanApiException e) {
                Log.e(TAG, "WomanApiException", e);
                mError = e.getMessage();
                return false;
            } catch (PVHttpClientException e) {
                Log.e(TAG, "PVHttpClientException", e);
                mError = mContext.getString(R.string.error_loading);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (!res) {
                showError(mError);
            } else {
                // A successful call that returns null content adds nothing but still completes the
                // search below.
                if(content != null){                
                    mAdapter.addArticles(content);
                    if (mMode == FIRST) {
                        mAdapter.setAdsOffset(mListView);
                    }
                }
            }
            // The listener can be null here because SearchActivity.setSearchBy detaches the old
            // search on a type change. A task that finishes afterwards then only hides the
            // progress view.
            if(mOnSearchListener != null){
                mOnSearchListener.onSearchComplete();
            }
            hideLoading();            
        }
    }    
}
