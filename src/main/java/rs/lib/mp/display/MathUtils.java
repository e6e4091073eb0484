/*
 * Stateless singleton offering four-way float max and min, each reduced through pairwise Math
 * calls.
 */
package rs.lib.mp.display;

public final class MathUtils {
    public static final MathUtils INSTANCE = new MathUtils();

    private MathUtils() {
    }

    /**
     * Any NaN argument yields NaN, since Math.max propagates it.
     */
    public final float max4(float a, float b, float c, float d) {
        float excluded = Math.max(a, b);
        float included = Math.max(c, d);
        return Math.max(excluded, included);
    }

    public final float min4(float a, float b, float c, float d) {
        float excluded = Math.min(a, b);
        float included = Math.min(c, d);
        return Math.min(excluded, included);
    }
}
