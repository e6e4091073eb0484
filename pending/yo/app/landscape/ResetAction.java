/*
 * Calls the static DebugPanelController.resetView through one shared, stateless Function0
 * instance, returning null.
 */
package yo.app.landscape;

import kotlin.jvm.functions.Function0;

public final class ResetAction implements Function0 {
    public static final ResetAction INSTANCE = new ResetAction();

    private ResetAction() {
    }

    @Override
    public final Object invoke() {
        DebugPanelController.resetView();
        return null;
    }
}
