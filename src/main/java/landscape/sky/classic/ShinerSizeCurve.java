/*
 * Singleton float curve that SunGlowSprite reads with the sun elevation as a glow scale factor. It
 * is 0.37 at 0, 0.5 at 8, and stays at 0.5 through 25.
 */
package landscape.sky.classic;

import rs.lib.mp.interpolation.FloatInterpolator;
import rs.lib.mp.interpolation.InterpolationPoint;

public final class ShinerSizeCurve extends FloatInterpolator {
    public static final ShinerSizeCurve INSTANCE = new ShinerSizeCurve();

    private ShinerSizeCurve() {
        super(new InterpolationPoint[]{
                new InterpolationPoint(0.0f, 0.37f),
                new InterpolationPoint(8.0f, 0.5f),
                new InterpolationPoint(25.0f, 0.5f)
        });
    }
}
