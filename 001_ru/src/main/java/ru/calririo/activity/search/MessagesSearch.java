/*
 * Searches forum messages by keyword on a background AsyncTask and fills a SearchMessagesAdapter
 * with the results. search begins a new result set after resetting the request's paging fields,
 * while getMoreResults keeps those fields and appends the next page. The OnSearchListener hears
 * when each run starts and completes, and the inherited progress view covers loading an empty
 * list.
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
import ru.calririo.adapters.SearchMessagesAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.MessageSearchResult;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;

public class MessagesSearch extends BaseSearch {

    public static final String TAG = MessagesSearch.class.getSimpleName();
    /**
     * Passed to the adapter only after a first page, to place its ads.
     */
    private final PullToRefreshListView mListView;

    public SearchMessagesAdapter mAdapter;
    
    public MessagesSearch(final Context context, final View progress,
            final PullToRefreshListView listView) {
        super(context, progress);
        mAdapter = new SearchMessagesAdapter(context);
        mListView = listView;
    }

    @Override
    public void search(String keyword) {
        // Later getMoreResults calls reuse this keyword from the request. The listener is notified
        // immediately, so one must already be set.
        mSearchRequest.setKeyword(keyword);
        
        mOnSearchListener.onSearchStart();
        new GetMessages(GetMessages.FIRST).execute();      
    }

    public void getMoreResults(){
        mOnSearchListener.onSearchStart();
        new GetMessages(GetMessages.MORE).execute();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }
    
    /**
     * A FIRST task starts over with an empty adapter and reset paging, and a MORE task appends to
     * what is there. The fetched list and any error message are kept in fields between the
     * background and UI steps.
     */
    private class GetMessages extends AsyncTask<Void, Void, Boolean> {
        public final static int FIRST = 1;
        public final static int MORE = 2;

        private int mMode;
        private List<MessageSearchResult> content;
        private String mError;

        public GetMessages(int mode) {
            mMode = mode;
        }

        @Override
        protected void onPreExecute() {
            if (mMode == FIRST) {
                mAdapter.clear();
            }
            // The progress view appears only over an empty list: always after a FIRST clear, and
            // for MORE only when nothing was loaded before.
            if(mAdapter.isEmpty()){
                showLoading();
            }
        }

        @Override
        protected Boolean doInBackground(Void... objects) {            
            if(mMode != MORE){
                // Paging fields are reset for every mode except MORE, so a MORE task picks up
                // where the request's current state points.
                mSearchRequest.setLoadStartTime(-1);
                mSearchRequest.setLoadedItemsCount(0);
            }                           
            try {
                content = WomanApiUtil.searchMessagesByKeyword(mSearchRequest);
            } catch (WomanNetworkException e) {
                Log.e(TAG, "WomanNetworkException", e);
                mError = mContext.getString(R.string.error_loading);
                return false;
            } catch (WomanApiException e) {
                Log.e(TAG, "WomanApiException", e);
                // Only the API exception passes its own message to the dialog, and the other two
                // failures use the generic loading error string.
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
                // Null content on success leaves the adapter unchanged, but the completion steps
                // below still run.
                if(content != null){                
                    mAdapter.addMessages(content);
                    if (mMode == FIRST) {
                        mAdapter.setAdsOffset(mListView);
                    }
                }
            }
            // Null when SearchActivity has switched to another search type while this task was
            // running. In that case the task just hides the shared progress view.
            if(mOnSearchListener != null){
                mOnSearchListener.onSearchComplete();
            }
            hideLoading();            
        }
    }  
}
