/*
 * Stateless function object whose invocation calls WorldCupItem.clearBadge and returns null; the
 * private constructor leaves the static instance as the only one.
 */
package yo.app.badge;

import kotlin.jvm.functions.Function0;

public final class ClearBadgeAction implements Function0 {
    public static final ClearBadgeAction instance = new ClearBadgeAction();

    private ClearBadgeAction() {
    }

    @Override
    public final Object invoke() {
        WorldCupItem.clearBadge();
        return null;
    }
}
