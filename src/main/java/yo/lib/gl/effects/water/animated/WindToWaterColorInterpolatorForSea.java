/*
 * Maps a wind value onto a sea water color by interpolating between 0x00007da8 at 0 and 0x0006184b
 * at 20, and exposes one shared instance.
 */
package yo.lib.gl.effects.water.animated;

import rs.lib.mp.interpolation.InterpolationPoint;
import rs.lib.mp.color.ColorInterpolator;

public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {
	public static WindToWaterColorInterpolatorForSea instance = new WindToWaterColorInterpolatorForSea();

	public WindToWaterColorInterpolatorForSea() {
		super(createInput());
	}

	private static InterpolationPoint[] createInput() {
		return new InterpolationPoint[] {
			new InterpolationPoint(0, 0x00007da8),
			new InterpolationPoint(20, 0x0006184b)
		};
	}
}
