/*
 * Sets up process-wide services once when the app starts: crash reporting, optional analytics, the
 * database helper, the image loader, cookie syncing and a cleared temp directory. It also keeps
 * the app's shared state, reachable through a static instance that the constructor assigns.
 * Rubrics and app parameters live in memory and are written to cache files with Java serialization
 * on each set. A get restores them from those files when memory is empty, through a stream that
 * only accepts certain classes. The last-modified date lives in SharedPreferences, which onCreate
 * assigns, so its accessors need onCreate to have run.
 */
package ru.calririo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Date;
import java.util.List;

import ru.calririo.db.DBHelper;
import ru.calririo.entity.AppParams;
import ru.calririo.entity.Rubric;
import ru.calririo.exceptions.NoRubricsException;
import ru.calririo.utils.FileUtils;
import ru.calririo.utils.SettingsUtils;

public class WomanApp extends Application {
    private static final String TAG = WomanApp.class.getSimpleName();

    private static final String PREF_LAST_MODIFIED_DATE = "PREF_LAST_MODIFIED_DATE";
    private static final int IMAGE_MEMORY_CACHE_SIZE = 4 * 1024 * 1024;     // 4 Mb
    private static final int IMAGE_DISC_CACHE_SIZE = 30 * 1024 * 1024;      // 30 Mb
    private static final String PREFERENCES_NAME = "woman_prefs";

    private static WomanApp sInstance;

    /**
     * Held only in memory and never persisted, so each new process starts with false.
     */
    private boolean mIsOfflineMode;

    /**
     * Null until setRubrics runs or deserializeRubrics restores the list from the cache file.
     */
    private List<Rubric> mRubrics;
    private AppParams mAppParams;

    /**
     * Static and null until the end of onCreate.
     */
    private static SharedPreferences sPreferences;

    public WomanApp() {
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started before the other setup steps, so any crash later in onCreate happens with
        // reporting already running.
        Crashlytics.start(this);

        // isGAnalyticsEnabled goes through getInstance, which works here because the constructor
        // has already assigned sInstance.
        if (isGAnalyticsEnabled()){
            EasyTracker.getInstance().setContext(this);
        }

        DBHelper.init(this);

        // Keeps one size of each image in memory, within 4 MB, and a disc cache capped at 30 MB in
        // total with MD5-named files. By default, views are reset before loading, images are
        // cached in both places and decoded with power-of-two downsampling.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(IMAGE_MEMORY_CACHE_SIZE)
                .discCache(new TotalSizeLimitedDiscCache(FileUtils.getImageCacheDir(), new Md5FileNameGenerator(), IMAGE_DISC_CACHE_SIZE))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                        .build())
                .build();

        L.disableLogging();

        // The configuration has to be built before init is called, and logging is switched off
        // before it.
        ImageLoader.getInstance().init(config);

        CookieSyncManager.createInstance(this);

        // clear cache
        FileUtils.clearTempDir();

        // enable ad in small banner
        SettingsUtils.setAdSmallEnabled(this, true);

        // getLastModifiedDate and setLastModifiedDate dereference this field, so calling them
        // before onCreate finishes throws NullPointerException.
        sPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static WomanApp getInstance() {
        return sInstance;
    }

    public boolean isOfflineMode() {
        return mIsOfflineMode;
    }

    public static boolean isGAnalyticsEnabled() {
        return getInstance().getResources().getBoolean(R.bool.ga_enabled);
    }

    public void setOfflineMode(boolean isOfflineMode) {
        this.mIsOfflineMode = isOfflineMode;
    }

    /**
     * Writes through to the cache file at once, so a later process can restore the value with
     * deserializeAppParams.
     */
    public void setAppParams(AppParams appParams) {
        mAppParams = appParams;
        serializeAppParams();
    }

    public AppParams getAppParams() {
        // Lazy restore: the in-memory value wins; otherwise the file is read, and null is returned
        // when it is missing or unreadable.
        if (mAppParams == null
                && !deserializeAppParams())
            return null;

        return mAppParams;
    }

    public List<Rubric> getRubrics() throws NoRubricsException {
        // Same lazy restore as getAppParams, but a failed restore throws NoRubricsException
        // instead of returning null.
        if (mRubrics == null
                && !deserializeRubrics())
            throw new NoRubricsException();
        return mRubrics;
    }

    public void setRubrics(List<Rubric> rubrics) {
        mRubrics = rubrics;
        serializeRubrics();
    }

    public void setLastModifiedDate(Date date){
        // Stores epoch milliseconds and commits at once. A null date throws NullPointerException.
        sPreferences.edit().putLong(PREF_LAST_MODIFIED_DATE, date.getTime()).commit();
    }

    public long getLastModifiedDate(){
        // Returns 0 when no date has ever been stored.
        return sPreferences.getLong(PREF_LAST_MODIFIED_DATE, 0);
    }

    /**
     * Any exception (missing file, a class rejected by openCacheObjectStream, a failed cast)
     * yields false and leaves mAppParams unchanged.
     */
    public boolean deserializeAppParams() {
        boolean result = false;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(FileUtils.getAppExternalCacheDir(), FileUtils.APP_PARAMS_CACHE_FILE));
            ObjectInputStream is = openCacheObjectStream(fis);
            AppParams appParams = (AppParams) is.readObject();
            is.close();
            mAppParams = appParams;
            result = true;
        } catch (Exception e) {
        } finally {
            // Also closes the file when ObjectInputStream construction failed before is existed.
            // After is.close() this second close is redundant but harmless.
            FileUtils.closeQuietly(fis);
        }
        return result;
    }

    /**
     * Overwrites the file. Write failures are ignored, so the in-memory value can differ from the
     * file afterwards.
     */
    public void serializeAppParams() {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(FileUtils.getAppExternalCacheDir(), FileUtils.APP_PARAMS_CACHE_FILE));
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(mAppParams);
            os.close();
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(fos);
        }
    }

    @SuppressWarnings("unchecked")
    public boolean deserializeRubrics() {
        boolean result = false;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(FileUtils.getAppExternalCacheDir(), FileUtils.RUBRICS_CACHE_FILE));
            ObjectInputStream is = openCacheObjectStream(fis);
            // The unchecked cast only checks for List, so the element types are not verified here.
            List<Rubric> rubrics = (List<Rubric>) is.readObject();
            is.close();
            mRubrics = rubrics;
            result = true;
        } catch (Exception e) {

        } finally {
            FileUtils.closeQuietly(fis);
        }
        return result;
    }

    /**
     * Limits which classes a cache file may instantiate. Allowed are primitive arrays and classes
     * or arrays under ru.calririo., java.lang. and java.util.; for example "[Ljava.lang.String;"
     * unwraps to java.lang.String and "[I" is a primitive array. Anything else throws
     * InvalidClassException, which the deserialize methods turn into false.
     */
    private static ObjectInputStream openCacheObjectStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                int dims = 0;
                // Counts the leading '[' to get the array depth. For "[[Ljava.util.Date;", dims is
                // 2 and element is "Ljava.util.Date;".
                while (dims < name.length() && name.charAt(dims) == '[') {
                    dims++;
                }
                String element = name.substring(dims);
                if (dims > 0 && element.length() == 1) {
                    return super.resolveClass(desc);
                }
                // Strips the L and ; so the example becomes "java.util.Date", which passes the
                // prefix check. Non-array names skip this step and are checked unchanged.
                if (dims > 0 && element.startsWith("L") && element.endsWith(";")) {
                    element = element.substring(1, element.length() - 1);
                }
                if (element.startsWith("ru.calririo.")
                        || element.startsWith("java.lang.")
                        || element.startsWith("java.util.")) {
                    return super.resolveClass(desc);
                }
                throw new InvalidClassException(name, "Unexpected class in cache file");
            }

            // Dynamic proxy classes are always rejected, whatever interfaces they name.
            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in cache file");
            }
        };
    }

    public void serializeRubrics() {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(FileUtils.getAppExternalCacheDir(), FileUtils.RUBRICS_CACHE_FILE));
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(mRubrics);
            os.close();
        } catch (Exception ignored) {
        } finally {
            FileUtils.closeQuietly(fos);
        }
    }

    /**
     * Prefers external storage when it is mounted. Falls back to internal storage when external is
     * unavailable or getExternalCacheDir returns null.
     */
    @Override
    public File getCacheDir() {
        boolean externalStorageAvailable = false;
        String extStorageState = Environment.getExternalStorageState();
        File cacheDir = null;

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            externalStorageAvailable = true;
        }

        if (externalStorageAvailable)
            cacheDir = getExternalCacheDir();

        if (cacheDir == null)
            cacheDir = super.getCacheDir();

        return cacheDir;
    }

    public int getVersionCode() {
        // Stays 1 if the package lookup fails.
        int result = 1;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            result = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return result;
    }

    public String getVersionName() {
        // Stays an empty string if the package lookup fails.
        String result = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return result;
    }
}
