package rs.lib.mp.animator;

/**
 * This evaluator can be used to perform type interpolation between integer
 * values.
 */
public final class IntEvaluator implements Evaluator {
    /**
     * This function returns the result of linearly interpolating the start and end values, with
     * <code>t</code> representing the proportion between the start and end values. The
     * calculation is a simple parametric calculation: <code>result = x0 + t * (x1 - x0)</code>.
     *
     * @param t  The fraction from the starting to the ending values
     * @param x0 The start value.
     * @param x1 The end value.
     * @return A linear interpolation between the start and end values, given the
     *         <code>t</code> parameter.
     */
    public Integer evaluateInt (float t, int x0, int x1) {
        // The cast truncates toward zero, so 0 to 3 at t 0.5 gives 1, not 2.
        return  (int)(x0+t*(x1-x0));
    }

    @Override
    public Object evaluate(float t, Object startValue, Object endValue) {
        // Non-integer Numbers are truncated before interpolating.
        return evaluateInt (t, ((Number)startValue).intValue(), ((Number)endValue).intValue());
    }
}
