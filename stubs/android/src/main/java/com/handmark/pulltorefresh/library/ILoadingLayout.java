// Stand-in for Android-PullToRefresh (Chris Banes, pull-to-refresh list): not the original library, written from this app's calls.
package com.handmark.pulltorefresh.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

    void setLoadingDrawable(Drawable drawable);

    void setTextTypeface(Typeface typeface);

    void setTextColor(int color);

    void setPullLabel(CharSequence label);

    void setReleaseLabel(CharSequence label);

    void setRefreshingLabel(CharSequence label);
}
