/*
 * Shows the celebrity list in a sticky-header list with an index scroller. The data is loaded by a
 * background task and kept across recreation through the saved-state bundle. onCreateView wires
 * the views and listeners. onActivityCreated either rebuilds the adapter from the saved
 * celebrities and sort order, or creates an empty adapter and calls loadContent, after which
 * GetCelebrities fills it on the UI thread. Search text goes to SearchActivity, the sort radio
 * group re-sorts the adapter in place, a tapped row opens TagsActivity for that celebrity's tag,
 * and load failures offer retry both in a dialog and in the empty view.
 */
package ru.calririo.activity.rubrics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.IndexScroller;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.ArrayList;
import java.util.List;

import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.search.SearchActivity;
import ru.calririo.activity.search.TagsActivity;
import ru.calririo.adapters.CelebrityAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.ArticleTag;
import ru.calririo.entity.Celebrity;
import ru.calririo.entity.Rubric;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;

public class RubricCelebrityFragment extends BaseRubricContentFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = RubricCelebrityFragment.class.getSimpleName();

    /**
     * Bundle keys for the saved list and sort order; onSaveInstanceState writes both together, so
     * onActivityCreated only checks for the celebrities key before reading both.
     */
    private static final String KEY_CELEBRITIES = "celebrities";
    private static final String KEY_SORTBY = "sortby";

    private StickyListHeadersListView mCelebrityLV;
    private CelebrityAdapter mAdapter;
    private EditText mSearchET;

    /**
     * The rubric goes into the arguments bundle under RUBRIC_KEY, which the framework keeps when
     * it recreates the fragment.
     */
    public static RubricCelebrityFragment newInstance(Rubric rubric) {

        RubricCelebrityFragment fragment = new RubricCelebrityFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(RUBRIC_KEY, rubric);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rubric_celebrity_encyclopedia, container, false);

        // Assigned to the inherited progress field, which showLoading and hideLoading in the load
        // task rely on, so this must happen before any load starts.
        progress = view.findViewById(R.id.progress);
        mCelebrityLV = (StickyListHeadersListView) view.findViewById(R.id.list);
        View emptyView = view.findViewById(R.id.emptyView);
        TextView emptyTV = (TextView) emptyView.findViewById(R.id.empty);
        emptyTV.setTypeface(FontUtil.getArialRegular());
        Button retryBtn = (Button) emptyView.findViewById(R.id.btn_retry);
        retryBtn.setTypeface(FontUtil.getGeorgiaRegular());
        retryBtn.setOnClickListener(this);
        // The list shows this view, with its retry button, whenever the adapter has no items:
        // while loading, after a failure, or when nothing was returned.
        mCelebrityLV.setEmptyView(emptyView);

        IndexScroller indexScroller = mCelebrityLV.getIndexScroller();
        indexScroller.setIndexPaintColor(getResources().getColor(R.color.alphabetScrollerTextColor));
        indexScroller.setIndexPaintTypeface(FontUtil.getArialBold());

        view.findViewById(R.id.btn_search).setOnClickListener(this);
        mSearchET = (EditText) view.findViewById(R.id.et_search);
        mSearchET.setTypeface(FontUtil.getArialRegular());
        // Only the keyboard's search action triggers a search; any other action returns false so
        // the default editor handling still runs.
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    handled = true;
                }
                return handled;
            }


        });

        RadioGroup sortTypeRG = (RadioGroup) view.findViewById(R.id.rg_sortType);
        // Reads mAdapter, which is created in onActivityCreated after this method, and re-sorts
        // the rows already loaded without fetching again.
        sortTypeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.btn_byFName: {
                        mAdapter.setSortBy(CelebrityAdapter.SortBy.FNAME);
                        break;
                    }
                    case R.id.btn_byLName:{
                        mAdapter.setSortBy(CelebrityAdapter.SortBy.LNAME);
                        break;
                    }
                }
            }
        });
        ((RadioButton)view.findViewById(R.id.btn_byFName)).setTypeface(FontUtil.getArialRegular());
        ((RadioButton)view.findViewById(R.id.btn_byLName)).setTypeface(FontUtil.getArialRegular());

        mCelebrityLV.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Restore path: the adapter is rebuilt from the serialized list and sort order saved by
        // onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CELEBRITIES)) {
            mAdapter = new CelebrityAdapter(getActivity(), (ArrayList<Celebrity>) savedInstanceState.getSerializable(KEY_CELEBRITIES), (CelebrityAdapter.SortBy) savedInstanceState.getSerializable(KEY_SORTBY));
        }
        // Runs on first creation, or when nothing usable was restored; the adapter starts empty
        // and the background load fills it.
        if (mAdapter == null || mAdapter.isEmpty()) {
            mAdapter = new CelebrityAdapter(getActivity());
            loadContent();
        }
        mCelebrityLV.setAdapter(mAdapter);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Nothing is saved while the list is empty, so rotating during a load or after a failure
        // makes onActivityCreated load again.
        if (mAdapter != null && !mAdapter.isEmpty()) {
            outState.putSerializable(KEY_CELEBRITIES, mAdapter.getCelebrities());
            outState.putSerializable(KEY_SORTBY, mAdapter.getSortBy());
        }

    }

    @Override
    public void onClick(View v) {

        // The keyboard is hidden and the field unfocused before either action, so it does not stay
        // open over the next screen or the reloading list.
        hideInput();
        switch (v.getId()) {
            case R.id.btn_retry: {
                loadContent();
                break;
            }
            case R.id.btn_search: {
                search();
                break;
            }
        }

    }

    private void hideInput() {

        mSearchET.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    private void search() {

        hideInput();
        // The text is passed as typed, including an empty string; no check is made here.
        SearchActivity.showActivity(getActivity(), mSearchET.getText().toString());

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Builds a tag from the celebrity's tag id and name and opens the tag screen with it.
        Celebrity celebrity = mAdapter.getItem(position);

        ArticleTag articleTag = new ArticleTag();
        articleTag.setTagId(celebrity.getTagId());
        articleTag.setTagName(celebrity.getTagName());

        TagsActivity.showActivity(getActivity(), articleTag);

    }

    /**
     * Each call starts a new task. It is called from onActivityCreated, the empty view's retry
     * button and the error dialog's action.
     */
    public void loadContent() {

        new GetCelebrities().execute();

    }

    private void showError(String error) {

        // The dialog's action reloads. Closing it does nothing, which leaves the empty view and
        // its own retry button visible.
        DialogHelper.showRetryDialog(getActivity(), error, new DialogHelper.WomanDialogListener() {
            @Override
            public void onAction() {
                loadContent();
            }

            @Override
            public void onClose() {
            }
        });

    }

    /**
     * Non-static inner task so it can reach the fragment's adapter, loading indicator and error
     * dialog from onPostExecute on the UI thread.
     */
    private final class GetCelebrities extends AsyncTask<Void, Void, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * result visible to the UI thread.
         */
        private List<Celebrity> content;
        private String mError;

        @Override
        protected void onPreExecute() {

            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... objects) {

            // Any failure returns false and shows the retry dialog. Nothing is added, so the empty
            // view with retry shows too.
            try {

                content = WomanApiUtil.getCelebrities();
                return true;

            } catch (WomanNetworkException e) {
                Log.e(TAG, "WomanNetworkException", e);
                // Network and HTTP failures show a generic localized message, while API errors
                // pass the server's own message through.
                mError = WomanApp.getInstance().getString(R.string.error_loading);
            } catch (WomanApiException e) {
                Log.e(TAG, "WomanApiException", e);
                mError = e.getMessage();
                return false;
            } catch (PVHttpClientException e) {
                Log.e(TAG, "PVHttpClientException", e);
                mError = WomanApp.getInstance().getString(R.string.error_loading);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {

            if (!res) {
                showError(mError);
            } else if (content != null) {

                // The list is appended to the adapter; a true result with null content leaves the
                // list as it is.
                mAdapter.addAll(content);
            }
            hideLoading();
        }

    }
}
