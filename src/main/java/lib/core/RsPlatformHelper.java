package lib.core;

import android.content.res.Resources;

/**
 * Screen density of the device as a whole factor (1 mdpi, 2 xhdpi, 3 xxhdpi, 4 xxxhdpi).
 */
public final class RsPlatformHelper {
	public static int pixelDensity = Math.round(Resources.getSystem().getDisplayMetrics().density);

	private RsPlatformHelper() {
	}
}
