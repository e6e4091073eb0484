/*
 * Adapts an EggFoundListener to a no-argument function: invoking it calls the listener's
 * onCompletion and returns null.
 */
package yo.app.badge;

import kotlin.jvm.functions.Function0;

public final class BadgeRefreshAction implements Function0 {
    public final EggFoundListener action;

    public BadgeRefreshAction(EggFoundListener listener) {
        action = listener;
    }

    @Override
    public final Object invoke() {
        action.onCompletion();
        return null;
    }
}
