/*
 * Singleton color ramp whose stops come from GradientPointBuilder.buildPoints(), which runs once
 * when INSTANCE is created.
 */
package landscape.sky.classic;

import rs.lib.mp.color.ColorInterpolator;

public final class HorizonColorRamp extends ColorInterpolator {
    public static final HorizonColorRamp INSTANCE = new HorizonColorRamp();

    private HorizonColorRamp() {
        super(GradientPointBuilder.INSTANCE.buildPoints());
    }
}
