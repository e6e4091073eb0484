/*
 * Singleton float curve that falls from 1.25 at key -12 to 1.1666666 at key 4, then more steeply
 * to 0.5 at key 9.
 */
package landscape.sky.classic;

import rs.lib.mp.interpolation.FloatInterpolator;
import rs.lib.mp.interpolation.InterpolationPoint;

public final class ShinerFadeCurve extends FloatInterpolator {
    public static final ShinerFadeCurve INSTANCE = new ShinerFadeCurve();

    private ShinerFadeCurve() {
        super(new InterpolationPoint[]{
                new InterpolationPoint(-12.0f, 1.25f),
                new InterpolationPoint(4.0f, 1.1666666f),
                new InterpolationPoint(9.0f, 0.5f)
        });
    }
}
