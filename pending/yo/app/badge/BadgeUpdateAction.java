/*
 * Adapts an EggHunt.UpdateListener to a no-argument function: invoking it calls the listener's
 * onUpdate and returns null.
 */
package yo.app.badge;

import kotlin.jvm.functions.Function0;

public final class BadgeUpdateAction implements Function0 {
    public final EggHunt.UpdateListener target;

    public BadgeUpdateAction(EggHunt.UpdateListener listener) {
        target = listener;
    }

    @Override
    public final Object invoke() {
        target.onUpdate();
        return null;
    }
}
