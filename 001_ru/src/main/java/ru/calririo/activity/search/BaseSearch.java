/*
 * Shared base for the search types. It holds the context, the progress view to toggle, a new
 * Search request per instance that carries the keyword and paging state, and the optional
 * OnSearchListener. Subclasses run the requests and expose their adapter, and the helpers here
 * show or hide progress and show error dialogs.
 */
package ru.calririo.activity.search;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;

import ru.calririo.entity.Search;
import ru.calririo.utils.UI.DialogHelper;

public abstract class BaseSearch {
    
    protected Context mContext;
    protected View mProgress;
    protected Search mSearchRequest;

    public BaseSearch(final Context context, final View progress) {
        mContext = context;
        mProgress = progress;
        mSearchRequest = new Search();
    }
    
    public abstract void search(String keyword); 
    
    public abstract void getMoreResults();
    
    public abstract ListAdapter getAdapter();

    protected void showLoading() {
        mProgress.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        mProgress.setVisibility(View.GONE);
    }

    protected void showError(String error) {
        DialogHelper.showErrorDialog(mContext, error);
    }
    
    /**
     * Returns false when there is no request; otherwise the request decides whether another page
     * can be loaded.
     */
    protected boolean hasMoreResults(){
        return mSearchRequest != null && mSearchRequest.hasMoreContent();
    }
    
    protected OnSearchListener mOnSearchListener;

    public OnSearchListener getOnSearchListener() {
        return mOnSearchListener;
    }

    public void setOnSearchListener(OnSearchListener mOnSearchListener) {
        this.mOnSearchListener = mOnSearchListener;
    }


    public interface OnSearchListener {
        void onSearchStart();
        void onSearchComplete();
    }
}
