/*
 * Interpolates between two longs in float arithmetic, then truncates. For example, 0 to 10 at t
 * 0.25 gives 2.
 */
package rs.lib.mp.animator;

public final class LongEvaluator implements Evaluator {
    public Long evaluateLong (float t, long x0, long x1) {
        return (long)(x0+t*(x1-x0));
    }

    @Override
    public Object evaluate(float t, Object startValue, Object endValue) {
        return evaluateLong(t, ((Number)startValue).longValue(), ((Number)endValue).longValue());
    }
}
