package yo.lib.sound;

import rs.lib.mp.strings.MathUtil;

/**
 * Various sound controller API extensions.
 */
public class SoundControllerUtil {
	
	/**
	 * Returns 1 at the horizon, falling linearly to 0 at 10 degrees above and at 10 degrees below;
	 * NaN above 10 degrees.
	 */
	public static float findDawnVolumeFactor (double elevation) {
		if (Double.isNaN(elevation)) return Float.NaN;
		if (elevation > 10) return Float.NaN;
		
		if (elevation > 0) {
			return MathUtil.interpolate((float)elevation, 10, 0, 0, 1);
		}
		return MathUtil.interpolate((float)elevation, 0, -10, 1, 0);
	}

	/**
	 * Finds day volume factor which is 0 when elevation is 0
	 * and 1 when elevation is 10.
	 */
	public static float findDayVolumeFactor (float sunElevation) {
		// NaN below the horizon means the day sound does not apply.
		if (Float.isNaN(sunElevation) || sunElevation < 0) return Float.NaN;
		return MathUtil.interpolate(sunElevation, 0, 10, 0, 1);
	}
}
