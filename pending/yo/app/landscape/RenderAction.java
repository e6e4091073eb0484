/*
 * Wraps a DebugPanelController as a Kotlin Function0, so each invocation calls its render method
 * and returns null.
 */
package yo.app.landscape;

import kotlin.jvm.functions.Function0;

public final class RenderAction implements Function0 {
    public final DebugPanelController target;

    public RenderAction(DebugPanelController debugPanelController) {
        this.target = debugPanelController;
    }

    @Override
    public final Object invoke() {
        this.target.render();
        return null;
    }
}
