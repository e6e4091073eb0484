package rs.lib.mp.animator;

/**
 * An interpolator where the rate of change starts and ends slowly but
 * accelerates through the middle.
 */
public final class AccelerateDecelerateInterpolator extends BaseInterpolator {

    public float getInterpolation(float input) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1 along half a cosine wave, so the slope is zero at
        // both ends.
        return (float) (Math.cos((input + 1) * Math.PI) / 2.0f) + 0.5f;
    }
}
