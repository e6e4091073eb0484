package lib.core;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display density class of the UI and whether the UI runs in its limited form.
 */
public final class DisplayConfig {
	/**
	 * Index into DpiScale ids: 0 ldpi, 1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi, 5 xxxhdpi.
	 */
	public static int dpiId = 1;
	/**
	 * Limited UI leaves out tutorials and other extras.
	 */
	public static boolean isLimitedUi = false;

	private DisplayConfig() {
	}

	/**
	 * Picks the density class from the screen's dpi, rounding to the nearest bucket below.
	 */
	public static int computeDpiId(Context context) {
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		if (dpi >= DisplayMetrics.DENSITY_XXXHIGH) return 5;
		if (dpi >= DisplayMetrics.DENSITY_XXHIGH) return 4;
		if (dpi >= DisplayMetrics.DENSITY_XHIGH) return 3;
		if (dpi >= DisplayMetrics.DENSITY_HIGH) return 2;
		if (dpi >= DisplayMetrics.DENSITY_MEDIUM) return 1;
		return 0;
	}
}
