package yo.lib.gl.effects.building.lights;

import rs.lib.mp.strings.RandomUtil;

/**
 * Colours of the lit windows of distant buildings: mostly warm lamp light, now and then the cold
 * glow of a screen.
 */
public final class BlFactory {
    private static final int[] WARM_COLORS = {0xffe6a0, 0xfff2c8, 0xffd080, 0xffc060};
    private static final int COLD_COLOR = 0xc8dcff;
    private static final float COLD_CHANCE = 0.1f;

    private BlFactory() {
    }

    public static int randomiseDistantWindowColor() {
        if (Math.random() < COLD_CHANCE) return COLD_COLOR;
        return WARM_COLORS[RandomUtil.randomInt(0, WARM_COLORS.length - 1)];
    }
}
