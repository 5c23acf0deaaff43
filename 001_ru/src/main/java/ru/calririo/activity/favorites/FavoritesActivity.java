/*
 * Shows the user's saved favorites for one of two categories, chosen with a radio group, in a list
 * that can be switched into an edit mode. Each load, whether from onStart or from a category
 * change, runs a GetFavorites task that clears the adapter, reads the category's entries from the
 * database off the main thread and fills the adapter back on it. A data-set observer on the
 * adapter re-runs configureEditButton after every change, so the edit buttons follow both the list
 * contents and the edit mode. The checked category is saved with the instance state and restored
 * on recreation.
 */
package ru.calririo.activity.favorites;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.calririo.R;
import ru.calririo.activity.BaseActivity;
import ru.calririo.adapters.FavoritesAdapter;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.Favorite;
import ru.calririo.entity.FavoriteCategory;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.UIHelper;

public class FavoritesActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = FavoritesActivity.class.getSimpleName();

    /**
     * Starts this screen with no extras; the category comes from saved state or the load's
     * default.
     */
    public static void showActivity(Context ctx) {
        Intent favorite = new Intent(ctx, FavoritesActivity.class);
        ctx.startActivity(favorite);
    }

    private ListView        mFavoritesLV;
    private RadioGroup      mCategoryRG;
    private Button          mEditBtn, mEditConfirmBtn;
    private FavoritesAdapter mAdapter;
    private View            mProgress;

    private static final String KEY_CATEGORY = "category";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        // Title
        TextView title = (TextView) findViewById(R.id.screen_title);
        title.setTypeface(FontUtil.getGeorgiaRegular());

        mProgress = findViewById(R.id.progress);
        mFavoritesLV = (ListView) findViewById(R.id.content);
        mAdapter = new FavoritesAdapter(this);
        // Keeps the edit buttons in step with the list: every notified change to the adapter
        // re-evaluates whether either button should be visible.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                configureEditButton();
            }
        });
        mFavoritesLV.setAdapter(mAdapter);
        TextView emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setTypeface(FontUtil.getArialRegular());
        mFavoritesLV.setEmptyView(emptyView);

        mCategoryRG = (RadioGroup) findViewById(R.id.category);
        UIHelper.setRadioGroupTypeFace(mCategoryRG, FontUtil.getArialRegular());
        // The saved category is restored before the change listener is attached, so this check
        // does not start a load; onStart does that. If the key is missing, the publication button
        // is checked.
        if (savedInstanceState != null) {
            mCategoryRG.check(savedInstanceState.getInt(KEY_CATEGORY, R.id.btn_publication));
        }
        mCategoryRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                loadFavorite();
            }
        });

        mEditBtn = (Button) findViewById(R.id.btn_edit);
        mEditBtn.setOnClickListener(this);

        mEditConfirmBtn = (Button) findViewById(R.id.btn_editConfirm);
        mEditConfirmBtn.setOnClickListener(this);

        findViewById(R.id.btn_back).setOnClickListener(this);

        configureEditButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads on every start, so the list reflects favorites changed while this screen was in
        // the background.
        loadFavorite();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CATEGORY, mCategoryRG.getCheckedRadioButtonId());
    }

    /**
     * Three states: an empty list hides both buttons; edit mode shows only the confirm button;
     * otherwise only the edit button shows. For example, a non-empty list after tapping edit shows
     * just the confirm button.
     */
    private void configureEditButton() {
        if (mAdapter.isEmpty()) {
            mEditBtn.setVisibility(View.GONE);
            mEditConfirmBtn.setVisibility(View.GONE);
        } else if (mAdapter.isEditMode()) {
            mEditBtn.setVisibility(View.GONE);
            mEditConfirmBtn.setVisibility(View.VISIBLE);
        } else {
            mEditBtn.setVisibility(View.VISIBLE);
            mEditConfirmBtn.setVisibility(View.GONE);
        }
    }

    protected void showLoading() {
        mProgress.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.btn_edit:
            mAdapter.setEditMode(true);
            configureEditButton();
            break;
        case R.id.btn_editConfirm:
            mAdapter.setEditMode(false);
            configureEditButton();
        }
    }

    private void loadFavorite() {
        // The radio group stays disabled until onPostExecute re-enables it, so the category cannot
        // change while a load is running.
        UIHelper.setRadioGroupState(mCategoryRG, false);
        switch (mCategoryRG.getCheckedRadioButtonId()) {
        case R.id.btn_forum:
            new GetFavorites(FavoriteCategory.FORUM).execute();
            break;
        case R.id.btn_publication:
        // Also covers no checked button (id -1, as on a first launch without saved state), which
        // loads publications.
        default:
            new GetFavorites(FavoriteCategory.PUBLICATION).execute();
            break;
        }
    }

    private class GetFavorites extends AsyncTask<Void, Void, Boolean> {
        private FavoriteCategory category;
        private ArrayList<Favorite> content;

        public GetFavorites(FavoriteCategory category) {
            this.category = category;
        }

        @Override
        protected void onPreExecute() {
            // Clearing first means the old category's rows never appear under the new selection
            // while the query runs.
            mAdapter.clear();
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... objects) {
            content = DBHelper.getInstance().getFavorites(category);
            // The result is always true and onPostExecute ignores it; only the content field
            // carries the outcome.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // A null or empty result leaves the adapter cleared, so the list's empty view is
            // shown.
            if (content != null && !content.isEmpty()) {
                mAdapter.addAll(content);
                mAdapter.setAdsOffset(mFavoritesLV);
            }
            UIHelper.setRadioGroupState(mCategoryRG, true);
            hideLoading();
        }
    }
}
