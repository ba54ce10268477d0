/*
 * Stateless static helpers that read the configuration and display metrics of the context's
 * resources.
 */
package com.norvotec.app;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for laying out grids.
 */
public final class ScreenUtils {

	private ScreenUtils() {

	}

	/**
	 * True for a smallest screen width of 600dp or more.
	 */
	public static boolean isTablet(Context context) {

		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;

	}

	/**
	 * The screen's width in pixels as it is held upright, its shorter side, so it stays the same
	 * when the screen turns.
	 */
	public static int getScreenWidth(Context context) {

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// Example: a screen of 1080 by 1920 pixels gives 1080 in both portrait and landscape.
		return Math.min(metrics.widthPixels, metrics.heightPixels);

	}

}
