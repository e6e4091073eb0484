/*
 * A single shared ColorInterpolator with only two points, blending from one packed color at key 0
 * to another at key 20.
 */
package app.landscape.thunder.color;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolation.InterpolationPoint;

public final class SkyRamp extends ColorInterpolator  {
	static public final SkyRamp instance = new SkyRamp();
	private SkyRamp() {
		super((InterpolationPoint[])(new InterpolationPoint[]{new InterpolationPoint(0.0f, 1913165), new InterpolationPoint(20.0f, 2507111)}));
	}
}
