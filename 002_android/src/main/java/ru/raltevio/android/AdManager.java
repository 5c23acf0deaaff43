/*
 * Keeps the SDK's shared static state and is set up once through init, which prepares the cache,
 * detects an emulator, opens the preferences file, loads the stored user ID and starts the media
 * support check. Ad views that need the check result register through waitForMediaCheck and are
 * called back when MediaSupportChecker reports completion through onMediaCheckFinished. The user
 * ID lives in memory and in shared preferences, and setUserId keeps the two in step.
 */
package ru.raltevio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

// класс, управляющий состоянием всего SDK
class AdManager {

    private final static String TAG = "AdManager";
    private final static boolean LOCAL_LOGV = false;

    private final static String RALTEVIO_PREFS = "RalteVioPrefs";
    private final static String PREFS_USER_ID = "UserID";

    private static final ArrayList<WeakReference<RalteVioView>> mAdViewsWaitingForFlashCheck =
            new ArrayList<WeakReference<RalteVioView>>();
    /**
     * Set before the setup steps run, so every later call to init returns at once.
     */
    private static boolean mIsInitialized = false;
    private static boolean mIsEmulator = false;
    private static boolean isFlashEnabled = true;

    private static SharedPreferences mPrefs = null;

    private static String mUserId = null;

    public static void init(Context ctx) {
        if (mIsInitialized) {
            return;
        }
        mIsInitialized = true;
        // Order matters: checkForEmulator must run before beginChecking, which reads isEmulator,
        // and initPrefs must run before loadUserId, which does nothing while mPrefs is null.
        RalteVioCacheManager.init(ctx);
        checkForEmulator();
        initPrefs(ctx);
        loadUserId();
        MediaSupportChecker.beginChecking(ctx);
    }

    private static void initPrefs(Context ctx) {
        mPrefs = ctx.getSharedPreferences(RALTEVIO_PREFS, Context.MODE_PRIVATE);
    }

    private static void clearPrefs() {
        if (mPrefs == null) {
            return;
        }
        // Clears every key in the preferences file, not only the user ID; commit writes
        // synchronously.
        mPrefs.edit().clear().commit();
    }

    private static void loadUserId() {
        if (mPrefs == null) {
            return;
        }
        // Stays null when no ID was ever saved or the file was cleared.
        mUserId = mPrefs.getString(PREFS_USER_ID, null);
        Log.v(TAG, "LOADED: UID=" + mUserId);
    }

    private static void saveUserId() {
        if (mPrefs == null) {
            return;
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREFS_USER_ID, mUserId);
        boolean result = editor.commit();
        if (result) {
            Log.v(TAG, "SAVED: UID=" + mUserId);
        } else {
            Log.v(TAG, "SAVING FAILED");
        }
    }

    private static void checkForEmulator() {
        String product = Build.PRODUCT;
        // A product name containing "sdk", for example "sdk_x86", marks the device as an emulator.
        mIsEmulator = product.contains("sdk");
    }

    static boolean isEmulator() {
        return mIsEmulator;
    }

    static void waitForMediaCheck(RalteVioView v) {
        synchronized (mAdViewsWaitingForFlashCheck) {
            // A weak reference lets a view that goes away be collected while still registered; its
            // empty entry is pruned on the next notification.
            mAdViewsWaitingForFlashCheck.add(new WeakReference<RalteVioView>(v));
        }
    }

    static boolean isMediaCheckFinished() {
        return MediaSupportChecker.isCheckFinished();
    }

    static boolean isFlashSupported() {
        // Before the check finishes the checker's state is CHECKING or UNCHECKED, so this returns
        // false until PRESENT is recorded.
        if (isFlashEnabled && MediaSupportChecker.isFlashSupported()) {
            return true;
        }
        return false;
    }

    static boolean isGifAnimationSupported() {
        return MediaSupportChecker.isGifAnimationSupported();
    }

    static void onMediaCheckFinished() {
        // Live views stay in the list after being notified, so any later call notifies them again;
        // only collected entries are removed. Callbacks run while the lock is held.
        synchronized (mAdViewsWaitingForFlashCheck) {
            Iterator<WeakReference<RalteVioView>> iterator = mAdViewsWaitingForFlashCheck.iterator();
            while (iterator.hasNext()) {
                WeakReference<RalteVioView> weakRef = iterator.next();
                RalteVioView view = weakRef.get();
                if (view != null) {
                    view.onMediaChecked();
                } else {
                    iterator.remove();
                }
            }
        }
    }

    static String getUserId() {
        return mUserId;
    }

    /**
     * Null clears the whole RalteVioPrefs file, but only if an ID was set; an unchanged ID causes no
     * write.
     */
    static void setUserId(String userId) {
        if (userId == null) {
            if (mUserId != null) {
                mUserId = null;
                clearPrefs();
            }
        } else {
            if (!userId.equals(mUserId)) {
                mUserId = userId;
                saveUserId();
            }
        }
    }
}
