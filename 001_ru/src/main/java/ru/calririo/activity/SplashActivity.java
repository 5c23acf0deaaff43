/*
 * Runs the app's start-up loading chain. Creation starts a background load of the app parameters,
 * and when that finishes the rubric list is loaded. If the rubrics load, the full-screen banner
 * screen opens; if not, a retry dialog appears. In both steps a null response, a network error or
 * an HTTP client error falls back to the copy that WomanApp restores from storage and switches the
 * app to offline mode. An API error fails the step directly.
 */
package ru.calririo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.ArrayList;

import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.ad.SplashFullScreenBannerActivity;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.AppParams;
import ru.calririo.entity.Rubric;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.UI.DialogHelper;

public class SplashActivity extends BaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Starts the chain: GetAppParams runs first and its onPostExecute starts GetRubrics.
        getAppParams();
    }

    private void getAppParams() {
        new GetAppParams().execute();
    }

    private void getRubrics() {
        new GetRubrics().execute();
    }

    public static void showActivity(Context ctx) {
        Intent intent = new Intent(ctx, SplashActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Fetches the app parameters off the UI thread and stores them in WomanApp. Its boolean result
     * and mError are not read afterwards, because the next step starts either way.
     */
    private class GetAppParams extends AsyncTask<Void, Void, Boolean> {

        String mError;

        @Override
        protected Boolean doInBackground(Void... objects) {
            boolean success;
            try {
                AppParams ap = WomanApiUtil.getAppParams();
                if (ap == null) {
                    mError = getString(R.string.error_loading);
                    // A null response is handled like a network failure: the stored parameters are
                    // used if WomanApp can restore them.
                    success = deserializeAppParams();
                } else {
                    WomanApp.getInstance().setAppParams(ap);
                    success = true;
                }
            } catch (WomanNetworkException e) {
                Log.e(TAG, "WomanNetworkException", e);
                mError = getString(R.string.error_loading);
                success = deserializeAppParams();
            } catch (WomanApiException e) {
                Log.e(TAG, "WomanApiException", e);
                // Keeps the exception's own message as the error text, and no stored copy is tried
                // for this error type.
                mError = e.getMessage();
                success = false;
            } catch (PVHttpClientException e) {
                Log.e(TAG, "PVHttpClientException", e);
                mError = getString(R.string.error_loading);
                success = deserializeAppParams();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Rubric loading follows whatever the parameter step returned, so a params failure
            // shows up only through offline mode or through the rubrics step.
            getRubrics();
        }

        /**
         * Returns true only when WomanApp restored stored parameters, and only then turns offline
         * mode on. On false the offline flag is left as it was.
         */
        private boolean deserializeAppParams() {
            boolean success = true;

            if (WomanApp.getInstance().deserializeAppParams()) {
                Log.d(TAG, "App params deserialized, offline mode on");
                WomanApp.getInstance().setOfflineMode(true);
            } else {
                success = false;
            }
            return success;
        }
    }


    /**
     * Same fallback pattern as GetAppParams, but here the result decides where the app goes next.
     */
    private class GetRubrics extends AsyncTask<Void, Void, Boolean> {

        String mError;

        @Override
        protected Boolean doInBackground(Void... objects) {
            Boolean success;
            try {
                ArrayList<Rubric> rubrics = WomanApiUtil.getRubrics();
                if (rubrics == null) {
                    mError = getString(R.string.error_loading);
                    success = deserializeRubrics();
                } else {
                    WomanApp.getInstance().setRubrics(rubrics);
                    success = true;
                }
            } catch (WomanNetworkException e) {
                Log.e(TAG, "WomanNetworkException", e);
                mError = getString(R.string.error_loading);
                success =deserializeRubrics();
            } catch (WomanApiException e) {
                Log.e(TAG, "WomanApiException", e);
                mError = e.getMessage();
                success = false;
            } catch (PVHttpClientException e) {
                Log.e(TAG, "PVHttpClientException", e);
                mError = getString(R.string.error_loading);
                success = deserializeRubrics();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // True also covers a network failure that was rescued from storage, so the banner
            // screen opens in offline mode even though mError was set.
            if (result) {
                SplashFullScreenBannerActivity.showActivity(SplashActivity.this);
            } else {
                DialogHelper.showRetryDialog(SplashActivity.this, mError, new DialogHelper.WomanDialogListener() {
                    @Override
                    public void onAction() {
                        // Retry repeats only the rubrics step; the app parameters are not fetched
                        // again.
                        getRubrics();
                    }

                    @Override
                    public void onClose() {
                        // Closing the dialog ends the splash screen without opening anything else.
                        finish();
                    }
                });
            }
        }

        private boolean deserializeRubrics() {
            boolean success = true;
            if (WomanApp.getInstance().deserializeRubrics()) {
                Log.d(TAG, "rubrics deserialized, offline mode on");
                WomanApp.getInstance().setOfflineMode(true);
            } else {
                success = false;
            }
            return success;
        }
    }
}
