/*
 * Static helpers that read the context's current resource configuration and display metrics.
 */
package com.selratro.rohani;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {

	public static boolean isLandscape(Context context) {
		// Portrait, square and undefined orientations all give false.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * @return the height of the context's window in pixels
	 */
	public static int getWindowHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
