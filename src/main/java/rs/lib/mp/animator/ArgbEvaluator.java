/*
 * Blends two ARGB colours at fraction t through ColorUtil.mixArgb. evaluate first unboxes both
 * endpoints from Number.
 */
package rs.lib.mp.animator;

import rs.lib.mp.color.ColorUtil;

public final class ArgbEvaluator implements Evaluator {
   public  Integer evaluateArgb (float t, int argbStart, int argbEnd) {
       return ColorUtil.mixArgb(argbStart, argbEnd, t);
    }


   @Override
   public Object evaluate(float t, Object startValue, Object endValue) {
       return evaluateArgb(t, ((Number)startValue).intValue(), ((Number)endValue).intValue());
   }

}
