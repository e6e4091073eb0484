/*
 * A single shared ColorInterpolator whose points are chosen by Flags.altMode once, when the class
 * initializes, so later changes to the flag leave instance unchanged.
 */
package app.landscape.thunder.color;

import rs.lib.mp.Flags;
import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolation.InterpolationPoint;

public final class SkyColorRamp extends ColorInterpolator {

	static public final SkyColorRamp instance = new SkyColorRamp();
	private SkyColorRamp() {

		// Both tables agree from key 2 up. The alt table holds one value flat from -12 to 1, while
		// the other rises through points at -10, -5 and -3.
		super(Flags.altMode ?
                new InterpolationPoint[] {
							new InterpolationPoint(-12.0f, 3956605),

							new InterpolationPoint(0.0f, 3956605),
							new InterpolationPoint(1.0f, 3956605),

							new InterpolationPoint(2.0f, 11303767),
							new InterpolationPoint(4.0f, 16439769),

                            new InterpolationPoint(7.0f, 16777215),
							new InterpolationPoint(25.0f, 16777215)

                } : new InterpolationPoint[]{
								new InterpolationPoint(-10.0f, Integer.valueOf(1913165)),
								new InterpolationPoint(-5.0f, Integer.valueOf(5651755)),
								new InterpolationPoint(-3.0f, Integer.valueOf(9529160)),
								new InterpolationPoint(2.0f, Integer.valueOf(11303767)),
								new InterpolationPoint(4.0f, Integer.valueOf(16439769)),
								new InterpolationPoint(7.0f, Integer.valueOf(16777215)),
								new InterpolationPoint(25.0f, Integer.valueOf(16777215))
		});
	}
}
