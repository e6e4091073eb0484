package rs.lib.mp.animator;

/**
 * An interpolator defines the rate of change of an animation.
 *
 * @see TimeInterpolator
 */
public interface Interpolator extends TimeInterpolator {
}
