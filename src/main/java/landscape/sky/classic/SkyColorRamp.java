/*
 * Singleton color ramp with six stops from key -1 to key 25. The first three stops carry different
 * packed colors, while the last three, at keys 5, 12 and 25, all carry the same color.
 */
package landscape.sky.classic;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolation.InterpolationPoint;

public final class SkyColorRamp extends ColorInterpolator {
    public static final SkyColorRamp INSTANCE = new SkyColorRamp();

    private SkyColorRamp() {
        super(new InterpolationPoint[]{
                new InterpolationPoint(-1.0f, 16777164),
                new InterpolationPoint(2.5f, 16774042),
                new InterpolationPoint(4.0f, 16775096),
                new InterpolationPoint(5.0f, 16777215),
                new InterpolationPoint(12.0f, 16777215),
                new InterpolationPoint(25.0f, 16777215)
        });
    }
}
