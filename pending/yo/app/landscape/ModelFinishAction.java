/*
 * Adapts a DebugPanelController.Listener to a Kotlin Function0: each invoke calls the listener's
 * onFinish and returns null.
 */
package yo.app.landscape;

import kotlin.jvm.functions.Function0;

public final class ModelFinishAction implements Function0 {
    public final DebugPanelController.Listener target;

    public ModelFinishAction(DebugPanelController.Listener panel) {
        this.target = panel;
    }

    @Override
    public final Object invoke() {
        this.target.onFinish();
        return null;
    }
}
