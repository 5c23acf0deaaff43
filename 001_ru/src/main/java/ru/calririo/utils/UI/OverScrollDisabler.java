/*
 * Turns off over-scroll effects on a view; on platforms older than Gingerbread, which lack
 * setOverScrollMode, it does nothing.
 */
package ru.calririo.utils.UI;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

public class OverScrollDisabler {
	@SuppressLint("NewApi") 
	public static void disableOverScroll(View view){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			view.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}
}
