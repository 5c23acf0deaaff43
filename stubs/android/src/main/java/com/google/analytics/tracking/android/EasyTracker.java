// Stand-in for Google Analytics v2 EasyTracker (analytics service): not the original library, written from this app's calls.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static final EasyTracker sInstance = new EasyTracker();

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
        Log.i(TAG, "setContext " + context.getPackageName());
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "activityStop " + activity.getClass().getSimpleName());
    }
}
