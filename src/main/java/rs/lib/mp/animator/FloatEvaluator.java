package rs.lib.mp.animator;

import kotlin.jvm.internal.Intrinsics;

final public class FloatEvaluator implements Evaluator<Number> {
    @Override
    public Float evaluate(float t, Number xStart, Number xEnd) {
        Intrinsics.checkNotNullParameter(xStart, "startValue");
        Intrinsics.checkNotNullParameter(xEnd, "endValue");
        float xStartFix = xStart.floatValue();
        // Linear step from start to end. Start 2, end 6 and t 0.25 give 3.
        return xStartFix + t*(xEnd.floatValue()-xStartFix);
    }
}
