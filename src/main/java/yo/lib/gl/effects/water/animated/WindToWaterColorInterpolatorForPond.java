package yo.lib.gl.effects.water.animated;

import rs.lib.mp.interpolation.InterpolationPoint;
import rs.lib.mp.color.ColorInterpolator;

/**
 * Maps a wind value to a pond water color: still water takes the river's stops, calm blue at 0
 * darkening to the stop at 20.
 */
public class WindToWaterColorInterpolatorForPond extends ColorInterpolator {
	public static WindToWaterColorInterpolatorForPond instance = new WindToWaterColorInterpolatorForPond();

	public WindToWaterColorInterpolatorForPond() {
		super(new InterpolationPoint[] {
				new InterpolationPoint(0, 0x00007da8),
				new InterpolationPoint(20, 0x001a2328)
			}
		);
	}
}
