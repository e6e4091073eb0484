/*
 * A single shared FloatInterpolator whose six points rise steadily from 0.18 at key -12 to 1.0 at
 * key 10; the private constructor keeps instance the only object.
 */
package app.landscape.thunder.color;

import rs.lib.mp.interpolation.FloatInterpolator;
import rs.lib.mp.interpolation.InterpolationPoint;

public final class AlphaRamp extends FloatInterpolator {
	static public final AlphaRamp instance = new AlphaRamp();

	private AlphaRamp() {
		super((InterpolationPoint[])(new InterpolationPoint[]{
						new InterpolationPoint(-12.0f, 0.18f),  // 18%
						new InterpolationPoint(-5.0f, 0.20400001f),  // 20.4%
						new InterpolationPoint(-3.0f, 0.342f),  // 34.2%
						new InterpolationPoint(2.0f, 0.54f),    // 54%
						new InterpolationPoint(5.0f, 0.9f),     // 90%
						new InterpolationPoint(10.0f, 1.0f)     // 100%
		             }));
	}
}
