/*
 * Singleton float curve that falls from 1.25 at key -12 to 1.0 at key 4 and 0.75 at key 9. Its
 * private constructor keeps INSTANCE unique.
 */
package landscape.sky.classic;

import rs.lib.mp.interpolation.FloatInterpolator;
import rs.lib.mp.interpolation.InterpolationPoint;

public final class SunScaleCurve extends FloatInterpolator {
    public static final SunScaleCurve INSTANCE = new SunScaleCurve();

    private SunScaleCurve() {
        super(new InterpolationPoint[]{
                new InterpolationPoint(-12.0f, 1.25f),
                new InterpolationPoint(4.0f, 1.0f),
                new InterpolationPoint(9.0f, 0.75f)
        });
    }
}
