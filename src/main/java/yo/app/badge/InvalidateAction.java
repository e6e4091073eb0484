/*
 * Function object that, when invoked, calls onRefreshRequest on the EggHunt it was built with and
 * returns null.
 */
package yo.app.badge;

import kotlin.jvm.functions.Function0;

public final class InvalidateAction implements Function0 {
    public final EggHunt target;

    public InvalidateAction(EggHunt hunt) {
        target = hunt;
    }

    @Override
    public final Object invoke() {
        target.onRefreshRequest();
        return null;
    }
}
