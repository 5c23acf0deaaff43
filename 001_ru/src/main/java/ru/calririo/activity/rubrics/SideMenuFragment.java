/*
 * Side menu that browses the rubric tree one level at a time, highlights the branch of the current
 * selection, and offers search, settings and favorites. The activity calls setRubric each time the
 * menu opens: it records the ids of the rubric and its ancestors, navigateToRubric picks the level
 * to list, and initMenu fills MenuAdapter from that level. Tapping a row with subrubrics moves
 * down a level, the back button moves up, and tapping any other row reports the choice to the
 * OnSelectedRubricChangeListener. setRubric needs onCreateView and onActivityCreated to have run
 * first, since initMenu uses the views and adapter they create.
 */
package ru.calririo.activity.rubrics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.raltevio.android.RalteVioView;
import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.SplashActivity;
import ru.calririo.activity.favorites.FavoritesActivity;
import ru.calririo.activity.search.SearchActivity;
import ru.calririo.activity.settings.SettingsActivity;
import ru.calririo.entity.Rubric;
import ru.calririo.exceptions.NoRubricsException;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.UIHelper;

public class SideMenuFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private RelativeLayout mMainTitleRL;
    private RelativeLayout mSubTitleRL;
    private TextView mSubTitleTV;
    private ListView mRubricsLV;
    private MenuAdapter adapter;
    private Rubric mRubric;
    private EditText mSearchET;
    /**
     * Ids of the selected rubric and all its ancestors, filled by setRubric; rows whose id is in
     * this list are highlighted.
     */
    private ArrayList<Integer> mSelectedId = new ArrayList<Integer>();

    private OnSelectedRubricChangeListener mOnSelectedRubricChangeListener;
    private RalteVioView mAdView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sidemenu, null);

        mMainTitleRL = (RelativeLayout) view.findViewById(R.id.main_title);
        mMainTitleRL.findViewById(R.id.btn_settings).setOnClickListener(this);

        mSubTitleRL = (RelativeLayout) view.findViewById(R.id.sub_title);
        mSubTitleTV = (TextView) mSubTitleRL.findViewById(R.id.rubric_name);
        mSubTitleTV.setTypeface(FontUtil.getGeorgiaRegular());
        mSubTitleRL.findViewById(R.id.btn_back).setOnClickListener(this);

        mSearchET = (EditText) view.findViewById(R.id.et_search);
        mSearchET.setTypeface(FontUtil.getArialRegular());
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; other actions return false and
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    handled = true;
                }
                return handled;
            }
        });
        mRubricsLV = (ListView) view.findViewById(R.id.lv_rubrics);
        mRubricsLV.setOnItemClickListener(this);

        view.findViewById(R.id.btn_search).setOnClickListener(this);
        view.findViewById(R.id.btn_favorite).setOnClickListener(this);

        mAdView = (RalteVioView) view.findViewById(R.id.adView);
        WomanApp womanApp = WomanApp.getInstance();

        Point screenSize = UIHelper.getScreenSize(womanApp);
        // Banner height is one sixth of the screen width; for example, a 720 px wide screen gives
        // a 720 × 120 banner, while the expanded ad covers the whole screen.
        mAdView.setBannerSize(screenSize.x, screenSize.x / 6);
        mAdView.setExpandedSize(screenSize.x, screenSize.y);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // The adapter is created here because it needs the activity as its context; initMenu
            // assumes it exists.
            adapter = new MenuAdapter(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        Activity ctx = getActivity();
        if (ctx != null) {
            // Positions map straight into the adapter's list, since getItemId returns the
            // position.
            Rubric rubric = adapter.getItem(position);
            if (rubric.hasSubRubrics()) {
                navigateToRubric(rubric);
            } else {
                // an item with id -1 stands for its parent rubric
                mOnSelectedRubricChangeListener.selectRubric(rubric.getId() == -1 ? rubric.getParent() : rubric);
            }
        }
    }

    private void initMenu() {
        // The main title shows with no current rubric, or for a parent rubric without subrubrics;
        // otherwise the sub title, with its back button, names the current rubric.
        if (mRubric == null || mRubric.isParent() && !mRubric.hasSubRubrics()) {
            mMainTitleRL.setVisibility(View.VISIBLE);
            mSubTitleRL.setVisibility(View.GONE);
        } else {
            mMainTitleRL.setVisibility(View.GONE);
            mSubTitleRL.setVisibility(View.VISIBLE);
            mSubTitleTV.setText(mRubric.getName());
        }

        try {
            // Cleared first because addAll appends.
            adapter.clear();
            // Lists the current rubric's children, or the top-level rubrics when it has none.
            adapter.addAll(mRubric != null && mRubric.hasSubRubrics() ? mRubric.getRubrics() : WomanApp.getInstance().getRubrics());
        } catch (NoRubricsException e) {
            startActivity(new Intent(getActivity(), SplashActivity.class));
            getActivity().finish();
            return;
        }

        mRubricsLV.setAdapter(adapter);
        UIHelper.setListViewHeightBasedOnChildren(mRubricsLV);
    }

    private class MenuAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        private List<Rubric> mRubrics = new ArrayList<Rubric>();

        private int highlightedCount = 0;

        public MenuAdapter(Context context) {
            this.mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * Appends the rubrics, then recounts highlighted rows over the whole list: a row counts
         * when its id is selected, or when it is a -1 row whose parent is selected.
         */
        private void addAll(List<Rubric> rubrics) {
            mRubrics.addAll(rubrics);
            highlightedCount = 0;
            for (Rubric r : mRubrics) {
                if (mSelectedId.contains(r.getId()) || r.getId() == -1
                        && mSelectedId.contains(r.getParent().getId())) {
                    ++highlightedCount;
                }
            }
            notifyDataSetChanged();
        }

        public void clear() {
            mRubrics.clear();
            highlightedCount = 0;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = (TextView) (convertView == null ? mInflater.inflate(R.layout.row_sidemenu, parent, false)
                    : convertView);
            Rubric item = getItem(position);

            text.setText(item.getName());
            text.setTypeface(FontUtil.getGeorgiaRegular());

            // A -1 row stands for its parent and is highlighted only while it is the sole
            // highlighted row. With child C selected, mSelectedId holds C and its parent, so C and
            // the -1 row both count, highlightedCount is 2, and only C is marked. With the parent
            // itself selected, the count is 1 and the -1 row is marked.
            if (item.getId() == -1 && mSelectedId.contains(item.getParent().getId()) && highlightedCount < 2
                    || mSelectedId.contains(item.getId())) {
                text.setTextColor(mContext.getResources().getColor(R.color.sidemenu_item_pressed));
            } else {
                text.setTextColor(mContext.getResources().getColorStateList(R.color.sidemenu_item_color));
            }

            // Rows that lead to a deeper level get a right arrow.
            text.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.hasSubRubrics() ? R.drawable.icon_arrow_right : 0, 0);
            return text;
        }

        @Override
        public int getCount() {
            return mRubrics.size();
        }

        @Override
        public Rubric getItem(int position) {
            return mRubrics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before every button action, including those that open another
        // activity.
        hideInput();
        switch (v.getId()) {
        case R.id.btn_back:
            // The back button sits in the sub title, which shows only while mRubric is set; a null
            // parent lists the top level.
            navigateToRubric(mRubric.getParent());
            break;

        case R.id.btn_search:
            search();
            break;

        case R.id.btn_settings:
            SettingsActivity.showActivity(getActivity());
            break;

        case R.id.btn_favorite:
            FavoritesActivity.showActivity(getActivity());
            break;

        default:
            break;
        }
    }

    private void hideInput() {
        mSearchET.clearFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                mSearchET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void search() {
        hideInput();
        // The typed text is passed on as it is, even when empty.
        SearchActivity.showActivity(getActivity(), mSearchET.getText().toString());
    }

    private void navigateToRubric(Rubric rubric) {
        // Climbs from the rubric until it reaches null, a parent rubric or one with subrubrics,
        // then lists that level. For example, a leaf under P, where P has subrubrics, lists P's
        // children, so the leaf appears among its siblings. The climb ends at null at the latest.
        if (rubric == null || rubric.isParent() || rubric.hasSubRubrics()) {
            mRubric = rubric;
            initMenu();
        } else
            navigateToRubric(rubric.getParent());
    }

    public void setRubric(Rubric rubric) {
        mSelectedId.clear();
        Rubric r = rubric;
        // The do-while adds the rubric's own id first, then each ancestor's; the rubric must not
        // be null, since its id is read before any check.
        do {
            mSelectedId.add(r.getId());
            r = r.getParent();
        } while (r != null);

        navigateToRubric(rubric);
    }

    public void setOnRubricChangeListener(OnSelectedRubricChangeListener listener) {
        // Must be set before a row without subrubrics is tapped, because onItemClick calls the
        // listener without a null check.
        mOnSelectedRubricChangeListener = listener;
    }
}
