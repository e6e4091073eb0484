package rs.lib.mp.animator;

import kotlin.c0.d.q;

final public class FloatEvaluator implements Evaluator<Number> {
    @Override
    public Float evaluate(float t, Number xStart, Number xEnd) {
        q.f(xStart, "startValue");
        q.f(xEnd, "endValue");
        float xStartFix = xStart.floatValue();
        // Linear step from start to end. Start 2, end 6 and t 0.25 give 3.
        return xStartFix + t*(xEnd.floatValue()-xStartFix);
    }
}
