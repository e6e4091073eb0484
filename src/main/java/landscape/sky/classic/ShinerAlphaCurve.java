/*
 * Singleton float curve with four points: 0 at key -2, a flat 0.8 between keys 1 and 4.5, then 1
 * at key 8. The private constructor keeps INSTANCE the only copy.
 */
package landscape.sky.classic;

import rs.lib.mp.interpolation.FloatInterpolator;
import rs.lib.mp.interpolation.InterpolationPoint;

public final class ShinerAlphaCurve extends FloatInterpolator {
    public static final ShinerAlphaCurve INSTANCE = new ShinerAlphaCurve();

    private ShinerAlphaCurve() {
        super(new InterpolationPoint[]{
                new InterpolationPoint(-2.0f, 0.0f),
                new InterpolationPoint(1.0f, 0.8f),
                new InterpolationPoint(4.5f, 0.8f),
                new InterpolationPoint(8.0f, 1.0f)
        });
    }
}
