/*
 * Singleton float curve that SunGlowSprite reads with the sun elevation to scale the glow's alpha.
 * It is 0 at -1 and 0.8 at 0, then rises to 1 at 25.
 */
package landscape.sky.classic;

import rs.lib.mp.interpolation.FloatInterpolator;
import rs.lib.mp.interpolation.InterpolationPoint;

public final class MistFactorCurve extends FloatInterpolator {
    public static final MistFactorCurve INSTANCE = new MistFactorCurve();

    private MistFactorCurve() {
        super(new InterpolationPoint[]{
                new InterpolationPoint(-1.0f, 0.0f),
                new InterpolationPoint(0.0f, 0.8f),
                new InterpolationPoint(25.0f, 1.0f)
        });
    }
}
