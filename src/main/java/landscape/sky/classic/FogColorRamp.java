/*
 * Shared color ramp with four packed-color stops at keys -12, -5, 0 and 5. The single INSTANCE is
 * built once, and the private constructor prevents any other.
 */
package landscape.sky.classic;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolation.InterpolationPoint;

public final class FogColorRamp extends ColorInterpolator {
    public static final FogColorRamp INSTANCE = new FogColorRamp();

    private FogColorRamp() {
        super(new InterpolationPoint[]{
                new InterpolationPoint(-12.0f, 2105376),
                new InterpolationPoint(-5.0f, 4210752),
                new InterpolationPoint(0.0f, 8421504),
                new InterpolationPoint(5.0f, 11322326)
        });
    }
}
