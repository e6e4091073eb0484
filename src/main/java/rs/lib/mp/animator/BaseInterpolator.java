package rs.lib.mp.animator;

/**
 * An abstract class to be used as a base class for custom
 * {@link Interpolator}s.
 */
abstract public class BaseInterpolator implements Interpolator {
}
