/*
 * Maps a wind value onto a river water color by interpolating between two points, 0x00007da8 at 0
 * and 0x001a2328 at 20, and exposes one shared instance.
 */
package yo.lib.gl.effects.water.animated;

import rs.lib.mp.interpolation.InterpolationPoint;
import rs.lib.mp.color.ColorInterpolator;

public class WindToWaterColorInterpolatorForRiver extends ColorInterpolator {
	public static WindToWaterColorInterpolatorForRiver instance = new WindToWaterColorInterpolatorForRiver();

	public WindToWaterColorInterpolatorForRiver() {
		super(new InterpolationPoint[] {
				new InterpolationPoint(0, 0x00007da8),
				new InterpolationPoint(20, 0x001a2328)
			}
		);
	}
}
