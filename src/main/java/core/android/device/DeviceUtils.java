package core.android.device;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Device class checks.
 */
public final class DeviceUtils {
	private DeviceUtils() {
	}

	/**
	 * A device counts as a tablet when its screen layout size is large or bigger.
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
