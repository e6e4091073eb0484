/*
 * A single shared ColorInterpolator over keys -10 to 25; its last two points hold the same packed
 * color, so output stays fixed from key 8 to 25.
 */
package app.landscape.thunder.color;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolation.InterpolationPoint;

public final class FlashGlowRamp extends ColorInterpolator {
	static public final FlashGlowRamp instance = new FlashGlowRamp();

	private FlashGlowRamp() {
		super((InterpolationPoint[])(new InterpolationPoint[] {
				new InterpolationPoint(-10.0f, 1519200), new InterpolationPoint(5.0f, 16439769), new InterpolationPoint(
								8.0f, 16777215), new InterpolationPoint(25.0f, 16777215)}));
	}
}
