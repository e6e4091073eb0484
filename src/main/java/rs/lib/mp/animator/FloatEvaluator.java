/*
 * Interpolates linearly between two numbers as floats. For example, start 10, end 20 and t 0.25
 * give 10 + 0.25 * 10 = 12.5; a t outside 0..1 extrapolates.
 */
package rs.lib.mp.animator;

import kotlin.jvm.internal.Intrinsics;

final public class FloatEvaluator implements Evaluator<Number> {
    @Override
    public Float evaluate(float t, Number startValue, Number endValue) {
        Intrinsics.checkNotNullParameter(startValue, "startValue");
        Intrinsics.checkNotNullParameter(endValue, "endValue");
        float start = startValue.floatValue();
        return start + t*(endValue.floatValue()-start);
    }
}
