package yo.lib.gl.effects.water.animated;

import rs.lib.mp.color.ColorStop;
import rs.lib.mp.interpolation.ColorInterpolator;

/**
 * Maps a wind value to a river water color, blending from the stop at 0 to the stop at 20.
 */
public class WindToWaterColorInterpolatorForRiver extends ColorInterpolator {
	public static WindToWaterColorInterpolatorForRiver instance = new WindToWaterColorInterpolatorForRiver();

	public WindToWaterColorInterpolatorForRiver() {
		super(new ColorStop[] {
				new ColorStop(0, 0x00007da8),
				new ColorStop(20, 0x001a2328)
			}
		);
	}
}
