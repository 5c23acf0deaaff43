package ru.raltevio.android;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, for the size params of the ad URL.
 */
class Utils {

    static int getScreenWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    static int getScreenHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    private static DisplayMetrics getMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
