/*
 * Maps elapsed animation fraction to the fraction that ObjectAnimator.applyFraction gives its
 * value holders.
 */
package rs.lib.mp.animator;

public interface TimeInterpolator {
   float getInterpolation(float input);
}
