package rs.lib.mp.animator;

import kotlin.c0.d.q;

/**
 * Leaves onAnimationEnd abstract, so subclasses must supply it and may override the others.
 */
public abstract class AnimationAdapter implements Animation2.AnimationListener {
    @Override
    public void onAnimationCancel(Animation2 animation) {
        q.f(animation, "animation");
    }

    @Override
    public void onAnimationRepeat(Animation2 animation) {
        q.f(animation, "animation");
    }

    @Override
    public void onAnimationStart(Animation2 animation) {
        q.f(animation, "animation");
    }
}
