/*
 * Gradient interpolator over SkyGradientTable's gradients. Unlike the singleton ramps, every
 * construction makes a new instance.
 */
package landscape.sky.classic;

import rs.lib.mp.color.gradient.GradientInterpolator;

public final class SkyRampDefaults extends GradientInterpolator {
    public SkyRampDefaults() {
        super(SkyGradientTable.INSTANCE.getGradients());
    }
}
