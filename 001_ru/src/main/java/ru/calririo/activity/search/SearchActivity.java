/*
 * Search screen that lets the user pick articles, forum topics or forum messages and runs the
 * keyword typed in the edit field. It keeps one BaseSearch at a time and replaces it whenever the
 * search type changes, pointing the pull-to-refresh list at the new search's adapter. Searches
 * start from the keyboard's search action, the search button, a pull from the top or a type
 * change, and reaching the last row loads another page. The search's start and completion
 * callbacks lock and unlock the controls, and the keyword and type survive recreation through the
 * saved state.
 */
package ru.calririo.activity.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import ru.calririo.R;
import ru.calririo.activity.BaseActivity;
import ru.calririo.activity.search.BaseSearch.OnSearchListener;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.UIHelper;

public class SearchActivity extends BaseActivity implements OnClickListener, OnSearchListener,
        OnRefreshListener<ListView>, OnLastItemVisibleListener {

    protected static final String TAG = SearchActivity.class.getSimpleName();

    /**
     * The same keys name the intent extras written by showActivity and the saved-state entries
     * written by onSaveInstanceState.
     */
    public static final String KEY_KEYWORD = "keyword";
    public static final String KEY_SEARCHBY = "searchby";

    public enum SearchBy{
        ARTICLES, TOPICS, MESSAGES
    }
    
    private EditText mSearchET;
    protected PullToRefreshListView mSearchLV;
    private RadioGroup mSearchByRG;
    private RadioGroup mSearchByForumRG;
    private View mSearchBtn;
    protected BaseSearch mSearch;
    protected View mProgress;
    /**
     * Null until the first setSearchBy, so that first call always differs from it and builds a
     * search.
     */
    private SearchBy mSearchBy;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mSearchET = (EditText)findViewById(R.id.et_search);
        mSearchET.setTypeface(FontUtil.getArialRegular());
        mSearchET.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;
                // Only the search action is handled and consumed, and any other editor action is
                // left to default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    search();
                    res = true;
                }
                return res;
            }
        });

        mSearchByRG = (RadioGroup) findViewById(R.id.serachBy);
        RadioButton byArticlesRB = (RadioButton) mSearchByRG.findViewById(R.id.btn_byArticles);
        RadioButton byForumRB = (RadioButton) mSearchByRG.findViewById(R.id.btn_byForum);       
        byArticlesRB.setTypeface(FontUtil.getArialRegular());
        byForumRB.setTypeface(FontUtil.getArialRegular());

        mSearchByForumRG = (RadioGroup) findViewById(R.id.serachByForum);
        RadioButton byTopicsRB = (RadioButton) mSearchByForumRG.findViewById(R.id.btn_byTopics);
        RadioButton byMessagesRB = (RadioButton) mSearchByForumRG.findViewById(R.id.btn_byMessages);
        byTopicsRB.setTypeface(FontUtil.getArialRegular());
        byMessagesRB.setTypeface(FontUtil.getArialRegular());
        
        // The radios start at the layout's articles choice, so a forum type the screen is opened
        // with is checked here, before the listeners are set: RadioGroup.check also reports the
        // button it clears, which would switch the search type back and forth.
        Object openedBy = getIntent().getExtras() != null ? getIntent().getExtras().getSerializable(KEY_SEARCHBY) : null;
        if (openedBy == SearchBy.TOPICS || openedBy == SearchBy.MESSAGES) {
            mSearchByForumRG.check(openedBy == SearchBy.TOPICS ? R.id.btn_byTopics : R.id.btn_byMessages);
            mSearchByRG.check(R.id.btn_byForum);
        }

        mSearchByRG.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.btn_byArticles:
                    mSearchByForumRG.setVisibility(View.GONE);
                    setSearchBy(SearchBy.ARTICLES);
                    break;
                case R.id.btn_byForum:
                    mSearchByForumRG.setVisibility(View.VISIBLE);
                    // With forum chosen, TOPICS is used only when the topics button is checked.
                    // When messages is checked or nothing is checked (id -1), MESSAGES is used.
                    setSearchBy(mSearchByForumRG.getCheckedRadioButtonId() == R.id.btn_byTopics ? SearchBy.TOPICS : SearchBy.MESSAGES);
                    break;
                }
            }
        });
        
        mSearchByForumRG.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.btn_byTopics:                    
                    setSearchBy(SearchBy.TOPICS);
                    break;
                case R.id.btn_byMessages:                   
                    setSearchBy(SearchBy.MESSAGES);
                    break;               
                }
            }
        });
        
        // The forum group's visibility matches the checked outer button, which is forum when the
        // screen was opened with a forum type.
        if(mSearchByRG.getCheckedRadioButtonId() == R.id.btn_byForum){
            mSearchByForumRG.setVisibility(View.VISIBLE);
        }else{
            mSearchByForumRG.setVisibility(View.GONE);
        }
        
        findViewById(R.id.btn_back).setOnClickListener(this);
        mSearchBtn = findViewById(R.id.btn_search);
        mSearchBtn.setOnClickListener(this);
        
        mProgress = findViewById(R.id.progress);

        mSearchLV = (PullToRefreshListView) findViewById(R.id.content);
        TextView emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setTypeface(FontUtil.getArialRegular());
        mSearchLV.setEmptyView(emptyView);
        // BOTH is set while the loading layout proxy is taken and styled, so the styling covers
        // the end layout as well as the start one. The end layout shows during the manual
        // load-more in onLastItemVisible, after which the list is narrowed to pull-from-start.
        mSearchLV.setMode(Mode.BOTH);
        ILoadingLayout loadingLayoutProxy = mSearchLV.getLoadingLayoutProxy();
        loadingLayoutProxy.setLoadingDrawable(getResources().getDrawable(R.drawable.loading_big));
        loadingLayoutProxy.setTextTypeface(FontUtil.getArialRegular());
        loadingLayoutProxy.setTextColor(getResources().getColor(R.color.gray));
        loadingLayoutProxy.setPullLabel(getString(R.string.pull_refresh_pull_label));
        loadingLayoutProxy.setReleaseLabel(getString(R.string.pull_refresh_release_label));
        loadingLayoutProxy.setRefreshingLabel(getString(R.string.pull_refresh_refreshing_label));
        mSearchLV.setMode(Mode.PULL_FROM_START);
        mSearchLV.setOnRefreshListener(this);
        mSearchLV.setOnLastItemVisibleListener(this);
        
        Bundle b = getIntent().getExtras();
        // A saved keyword wins over the one in the intent, so recreation keeps what the user
        // typed.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_KEYWORD)){
            mSearchET.setText(savedInstanceState.getString(KEY_KEYWORD));
        }else if(b != null && b.containsKey(KEY_KEYWORD)){
            mSearchET.setText(b.getString(KEY_KEYWORD));
        }
        
        // This runs last because setSearchBy needs mSearchLV and mProgress and starts a search
        // with the text set just above. Saved state again takes priority over the extras.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_SEARCHBY)){
            setSearchBy((SearchBy) savedInstanceState.getSerializable(KEY_SEARCHBY));
        }else if(b != null && b.containsKey(KEY_SEARCHBY)){
            setSearchBy((SearchBy) b.getSerializable(KEY_SEARCHBY));
        }else{
            setSearchBy(SearchBy.ARTICLES);
        }
    }

    @Override
    public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
        // Calls the search directly because search() skips while the list is refreshing, which it
        // is during a pull. This always restarts from the first page.
        mSearch.search(mSearchET.getText().toString());
    }

    @Override
    public void onLastItemVisible() {       
        // Loads more only when no refresh is running, the request reports more content and a
        // network is available. MANUAL_REFRESH_ONLY with setRefreshing(false) shows the end
        // loading layout without scrolling, and onSearchComplete restores pull-from-start.
        if(!mSearchLV.isRefreshing() && mSearch.hasMoreResults() && NetworkUtil.isNetworkAvailable()){
            mSearchLV.setMode(Mode.MANUAL_REFRESH_ONLY);
            mSearchLV.setRefreshing(false);
            mSearch.getMoreResults();
        }
    }    
    
    public void setSearchBy(SearchBy searchBy){
        // Selecting the current type does nothing. Otherwise the old search's listener is detached
        // so its running task stops calling back here, and a new search with its own request and
        // adapter replaces it.
        if(searchBy != mSearchBy){           
            mSearchBy = searchBy;
            if(mSearch != null){
                mSearch.setOnSearchListener(null);
            }            
            switch(searchBy){
                case ARTICLES:
                    mSearch = new ArticlesSearch(this, mProgress, mSearchLV);
                    // Articles set only a drawable divider, while the other two types use a
                    // one-pixel border color divider.
                    mSearchLV.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.separator_dotts));
                    break;
                case MESSAGES:
                    mSearch = new MessagesSearch(this, mProgress, mSearchLV);
                    mSearchLV.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.border)));
                    mSearchLV.getRefreshableView().setDividerHeight(1);
                    break;
                case TOPICS:
                    mSearch = new TopicsSearch(this, mProgress, mSearchLV);
                    mSearchLV.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.border)));
                    mSearchLV.getRefreshableView().setDividerHeight(1);
                    break;
            }            
            mSearchLV.setAdapter(mSearch.getAdapter());    
            mSearch.setOnSearchListener(this);         
            // Starts the new type's search at once, though search() does nothing while the list is
            // still refreshing.
            search();
        }
    }    
    
    private void search() {
        // onSearchStart puts the list into the refreshing state until onSearchComplete, so this
        // check keeps a second search from starting while one is running.
        if(!mSearchLV.isRefreshing()){
            hideInput();
            mSearch.search(mSearchET.getText().toString());
        }   
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keyword and type are stored under the same keys the intent uses, so onCreate restores
        // both the same way.
        outState.putString(KEY_KEYWORD, mSearchET.getText().toString());
        outState.putSerializable(KEY_SEARCHBY, mSearchBy);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for either button before acting.
        hideInput();
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_search:
                search();
                break;
        }
    }

    private void hideInput() {
        // Focus is cleared first, then the keyboard is hidden using the edit field's window token.
        mSearchET.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Opens the screen searching articles.
     */
    public static void showActivity(Context ctx, String keyword){
        showActivity(ctx, keyword, SearchBy.ARTICLES);
    }
    
    public static void showActivity(Context ctx, String keyword, SearchBy searchBy){
        final Intent search = new Intent(ctx, SearchActivity.class);
        search.putExtra(KEY_KEYWORD, keyword);
        search.putExtra(KEY_SEARCHBY, searchBy);
        ctx.startActivity(search);
    }    

    @Override
    public void onSearchStart() {
        // Both radio groups and the search button stay disabled until onSearchComplete, so the
        // type cannot change mid-search.
        UIHelper.setRadioGroupState(mSearchByRG, false);
        UIHelper.setRadioGroupState(mSearchByForumRG, false);
        mSearchBtn.setEnabled(false);
        // A pull or a load-more has already put the list into refreshing. Otherwise
        // setRefreshing(false) shows the indicator without scrolling the list.
        if (!mSearchLV.isRefreshing()) {
            mSearchLV.setRefreshing(false);
        }
    }

    @Override
    public void onSearchComplete() {
        UIHelper.setRadioGroupState(mSearchByRG, true);
        UIHelper.setRadioGroupState(mSearchByForumRG, true);        
        // Ends the refreshing state that search() checks, and returns from the load-more mode to
        // pull-from-start.
        mSearchLV.onRefreshComplete();
        mSearchLV.setMode(Mode.PULL_FROM_START);
        mSearchBtn.setEnabled(true);
    }    
}
