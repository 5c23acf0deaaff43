package ru.calririo.activity;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

import ru.calririo.WomanApp;

/**
 * Base of the app's screens: tracks each screen in Google Analytics while it is visible.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onStart() {
        if (WomanApp.isGAnalyticsEnabled()) {
            EasyTracker.getInstance().activityStart(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (WomanApp.isGAnalyticsEnabled()) {
            EasyTracker.getInstance().activityStop(this);
        }
    }
}
