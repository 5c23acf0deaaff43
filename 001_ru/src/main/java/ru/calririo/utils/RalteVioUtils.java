/*
 * Reads an image's width and height from a URL without keeping its pixels. The size is reported
 * through OnResultListener on the main thread.
 */
package ru.calririo.utils;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RalteVioUtils {
    private static final String TAG = RalteVioUtils.class.getSimpleName();

    public interface OnResultListener {
        void onResult(int width, int height);
    }

    /**
     * Downloads the image off the main thread and reads only its bounds. The listener is called on
     * the main thread, and only when both sides are known.
     */
    public static void requestBannerDimension(final String url, final OnResultListener listener) {
        // Each call starts a new AsyncTask, which must be started on the main thread for
        // onPostExecute to run there.
        new AsyncTask<Void, Void, BitmapFactory.Options>() {
            @Override
            protected BitmapFactory.Options doInBackground(Void... params) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decode: outWidth and outHeight get filled while no bitmap is
                // allocated or returned.
                options.inJustDecodeBounds = true;
                try {
                    InputStream stream = new URL(url).openStream();
                    try {
                        BitmapFactory.decodeStream(stream, null, options);
                    } finally {
                        stream.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "requestBannerDimension " + url, e);
                }
                return options;
            }

            @Override
            protected void onPostExecute(BitmapFactory.Options options) {
                // A failed or undecodable load leaves a side zero or negative, so the listener is
                // simply not called and the caller gets no result.
                if (options.outWidth > 0 && options.outHeight > 0) {
                    listener.onResult(options.outWidth, options.outHeight);
                }
            }
        }.execute();
    }
}
