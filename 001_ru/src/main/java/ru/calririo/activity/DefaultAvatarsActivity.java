/*
 * Shows a grid of default avatar addresses fetched from the API and returns the one the user taps
 * as the data URI of the result Intent. onCreate wires the grid, empty view and back button, then
 * starts GetAvatars. GetAvatars is an AsyncTask that fetches the list off the main thread and, on
 * success, adds it to the adapter. On failure a retry dialog either runs the load again or closes
 * the screen. Callers start it through showActivityForResult and read the chosen avatar from the
 * result data.
 */
package ru.calririo.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.List;

import ru.calririo.R;
import ru.calririo.adapters.DefaultAvatarsAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;

public class DefaultAvatarsActivity extends BaseActivity {

    private static final String TAG = DefaultAvatarsActivity.class.getSimpleName();

    protected View progress;

    protected GridView avatarsGV;
    protected DefaultAvatarsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_avatars);

        progress = findViewById(R.id.progress);
        avatarsGV = (GridView) findViewById(R.id.avatars);

        mAdapter = new DefaultAvatarsAdapter(this);
        TextView emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setTypeface(FontUtil.getArialRegular());
        // The empty view appears whenever the adapter has no items, including during the first
        // load and when the server returns an empty list.
        avatarsGV.setEmptyView(emptyView);
        avatarsGV.setAdapter(mAdapter);
        avatarsGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The launching Intent is reused as the result, with its data set to the tapped
                // item's string parsed as a Uri.
                Intent result = getIntent();
                result.setData(Uri.parse(mAdapter.getItem(position)));

                setResult(RESULT_OK, result);

                finish();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadDefaultAvatars();
    }

    /**
     * The requestCode comes back to act's onActivityResult together with the chosen avatar.
     */
    public static void showActivityForResult(Activity act, int requestCode) {
        Intent avatars = new Intent(act, DefaultAvatarsActivity.class);
        act.startActivityForResult(avatars, requestCode);
    }

    protected void showLoading() {
        progress.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        progress.setVisibility(View.GONE);
    }

    private void showErrorDialog(String error) {
        DialogHelper.showRetryDialog(this, error, new DialogHelper.WomanDialogListener() {

            @Override
            public void onAction() {
                loadDefaultAvatars();
            }

            @Override
            public void onClose() {
                finish();
            }
        });
    }

    /**
     * Each call starts a new task; the retry button in the error dialog calls it again.
     */
    protected void loadDefaultAvatars() {
        new GetAvatars().execute();
    }

    /**
     * mError and mAvatars are written in doInBackground and read in onPostExecute on the main
     * thread.
     */
    private final class GetAvatars extends AsyncTask<Void, Void, Boolean> {

        private String mError;
        private List<String> mAvatars;

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Returns true whenever no exception is thrown, so a null list still counts as
                // success.
                mAvatars = WomanApiUtil.getDefaultAvatars();

                return true;
            } catch (WomanNetworkException e) {
                Log.e(TAG, "WomanNetworkException", e);
                mError = getString(R.string.error_loading);
            } catch (WomanApiException e) {
                Log.e(TAG, "WomanApiException", e);
                // API errors show the server's message; network and HTTP client errors show the
                // generic loading error.
                mError = e.getMessage();
            } catch (PVHttpClientException e) {
                Log.e(TAG, "PVHttpClientException", e);
                mError = getString(R.string.error_loading);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (!res) {
                showErrorDialog(mError);
            } else {
                // A null or empty list adds nothing, so the grid keeps showing the empty view.
                if (mAvatars != null && !mAvatars.isEmpty()) {
                    mAdapter.addAvatars(mAvatars);
                }
            }

            // The spinner is hidden on both paths; on failure this happens after the dialog has
            // been shown.
            hideLoading();
        }
    }
}
