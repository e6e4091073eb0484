package rs.lib.mp.animator;

/**
 * An interpolator where the rate of change is constant
 */
public final class LinearInterpolator2 extends BaseInterpolator {
    @Override
    public float getInterpolation(float input) {
        // Identity mapping, so the output changes at a constant rate.
        return input;
    }
}
