/*
 * Stateless function object that calls WorldCupItem.TipDismissListener.hideBadge when invoked and
 * returns null; the private constructor leaves the static instance as the only one.
 */
package yo.app.badge;

import kotlin.jvm.functions.Function0;

public final class HideBadgeAction implements Function0 {
    public static final HideBadgeAction instance = new HideBadgeAction();

    private HideBadgeAction() {
    }

    @Override
    public final Object invoke() {
        WorldCupItem.TipDismissListener.hideBadge();
        return null;
    }
}
