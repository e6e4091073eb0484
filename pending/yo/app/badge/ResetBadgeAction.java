/*
 * Stateless function object that calls EggHunt.EggFoundListener.resetBadge when invoked and
 * returns null; the private constructor leaves the static instance as the only one.
 */
package yo.app.badge;

import kotlin.jvm.functions.Function0;

public final class ResetBadgeAction implements Function0 {
    public static final ResetBadgeAction instance = new ResetBadgeAction();

    private ResetBadgeAction() {
    }

    @Override
    public final Object invoke() {
        EggHunt.EggFoundListener.resetBadge();
        return null;
    }
}
