package rs.lib.mp.animator;

/**
 * Computes an intermediate value of type T for a progress fraction between two endpoint values.
 */
public interface Evaluator<T> {
    /**
     * This method returns the value between
     * <code>startValue</code> and <code>endValue</code> for the given
     * <code>fraction</code>.
     *
     * @param fraction   A value that indicates the
     *                   animation's progress between startValue and endValue.
     * @param startValue The value to start the interpolation from.
     * @param endValue   The value to end the interpolation at.
     * @return The value for the given <code>fraction</code>.
     */
    T evaluate (float fraction, T startValue, T endValue);
}
