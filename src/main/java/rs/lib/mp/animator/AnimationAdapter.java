/*
 * Listener base whose cancel, repeat and start callbacks do nothing beyond a null check, so a
 * subclass overrides only the events it needs. onAnimationEnd has no body here, so every concrete
 * subclass must write it.
 */
package rs.lib.mp.animator;

import kotlin.jvm.internal.Intrinsics;

public abstract class AnimationAdapter implements Animation2.AnimationListener {
    @Override
    public void onAnimationCancel(Animation2 animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }

    @Override
    public void onAnimationRepeat(Animation2 animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }

    @Override
    public void onAnimationStart(Animation2 animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }
}
