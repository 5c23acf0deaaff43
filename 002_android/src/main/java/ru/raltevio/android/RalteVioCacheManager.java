/*
 * Keeps an in-memory list of cached URL strings, loaded once from the url column of a SQLite table
 * and after that changed only in memory. init must run before the other methods, because each of
 * them synchronizes on the list that init creates. getCachedUrls matches entries by URL path
 * alone, so host, query and fragment play no part in a match.
 */
package ru.raltevio.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class RalteVioCacheManager {

    /**
     * Opens the database file named by WEBVIEW_CACHE. When the stored schema version differs from
     * DATABASE_VERSION, onUpgrade drops the table and recreates it empty, so every stored row is
     * lost.
     */
    static class DbOpenHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 2;
        private static final String TABLE_CACHE = "raltevio_cache";
        public static final String CREATE_TABLE_CACHE = "CREATE TABLE "
                + TABLE_CACHE + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT "
                + "," + "url TEXT NOT NULL" + ");";

        public DbOpenHelper(Context context) {
            super(context, WEBVIEW_CACHE, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_CACHE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
            onCreate(db);
        }
    }

    private static final String TAG = "RalteVioCacheManager";
    private static final boolean LOCAL_LOGV = false;

    private static List<String> mCacheEntries = null;

    private static final String WEBVIEW_CACHE = "webviewCache.db";

    static void init(Context context) {
        mCacheEntries = loadCacheEntries(context);
    }

    static List<String> getCachedUrls(String strPattern) {
        List<String> result = new ArrayList<String>();
        URL pattern = null;
        try {
            pattern = new URL(strPattern);
        } catch (MalformedURLException e) {
            Log.d(TAG, "Malformed URL passed to getCachedUrls()", e);
            return result;
        }
        String partPattern = pattern.getPath();
        synchronized (mCacheEntries) {
            for (String stringUrl : mCacheEntries) {
                try {
                    URL url = new URL(stringUrl);
                    if (partPattern.equals(url.getPath())) {
                        result.add(stringUrl);
                    }
                } catch (MalformedURLException e) {
                    Log.d(TAG, "Malformed URL in cache entries.", e);
                }
            }
        }
        return result;
    }

    /**
     * Ignores duplicates, so each URL string appears in the list at most once; nothing is written
     * back to the database.
     */
    static void addCachedUrl(String url) {
        synchronized (mCacheEntries) {
            if (!mCacheEntries.contains(url)) {
                mCacheEntries.add(url);
            }
        }

    }

    static void removeCachedUrl(String urlToRemove) {
        synchronized (mCacheEntries) {
            mCacheEntries.remove(urlToRemove);
        }
    }

    /**
     * Reads every url value in row order. Any failure, including a missing table, is printed, and
     * the method returns whatever rows were read before it. The cursor and the database are closed
     * in every case.
     */
    private static List<String> loadCacheEntries(Context context) {
        List<String> result = new ArrayList<String>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            DbOpenHelper helper = new DbOpenHelper(context);
            db = helper.getWritableDatabase();
            String[] columns = { "url" };
            cursor = db.query(DbOpenHelper.TABLE_CACHE, columns, null, null,
                    null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final String url = cursor.getString(0);
                result.add(url);
                cursor.moveToNext();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

}
