/*
 * Kotlin Function0 adapter holding a PanelController.Callback; each invoke forwards to the
 * callback's onShow and returns null.
 */
package yo.app.landscape;

import kotlin.jvm.functions.Function0;

public final class ShowAction implements Function0 {
    public final PanelController.Callback callback;

    public ShowAction(PanelController.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        this.callback.onShow();
        return null;
    }
}
