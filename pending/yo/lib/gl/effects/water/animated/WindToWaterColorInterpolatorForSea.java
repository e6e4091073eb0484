package yo.lib.gl.effects.water.animated;

import rs.lib.mp.color.ColorStop;
import rs.lib.mp.interpolation.ColorInterpolator;

/**
 * Maps a wind value to a sea water color; same calm color at 0 as the river, a different stop at
 * 20.
 */
public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {
	public static WindToWaterColorInterpolatorForSea instance = new WindToWaterColorInterpolatorForSea();

	public WindToWaterColorInterpolatorForSea() {
		super(createInput());
	}

	private static ColorStop[] createInput() {
		return new ColorStop[] {
			new ColorStop(0, 0x00007da8),
			new ColorStop(20, 0x0006184b)
		};
	}
}
