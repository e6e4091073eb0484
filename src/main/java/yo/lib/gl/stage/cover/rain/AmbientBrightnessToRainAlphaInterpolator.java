/*
 * Maps ambient brightness to rain alpha through four points: brightness 0 gives 0.3, 0.4 gives
 * 0.45, 0.6 gives 0.9 and 1 gives 1. It is used through the single INSTANCE.
 */
package yo.lib.gl.stage.cover.rain;

import rs.lib.mp.interpolation.InterpolationPoint;
import rs.lib.mp.interpolation.FloatInterpolator;

public final class AmbientBrightnessToRainAlphaInterpolator extends FloatInterpolator {
    public static final AmbientBrightnessToRainAlphaInterpolator INSTANCE = new AmbientBrightnessToRainAlphaInterpolator();

    private AmbientBrightnessToRainAlphaInterpolator() {
        super(new InterpolationPoint[]{new InterpolationPoint(0.0f, 0.3f), new InterpolationPoint(0.4f, 0.45f), new InterpolationPoint(0.6f, 0.9f), new InterpolationPoint(1.0f, 1)});
    }
}
