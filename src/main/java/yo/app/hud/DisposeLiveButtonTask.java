package yo.app.hud;

import app.ui.button.UiControl;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Posted by LiveButtonController.dispose(): takes the live button group off the HUD and disposes
 * it, unless the screen has disposed it already.
 */
final class DisposeLiveButtonTask implements Function0<Unit> {
    private final LiveButtonController controller;

    DisposeLiveButtonTask(LiveButtonController controller) {
        this.controller = controller;
    }

    @Override
    public Unit invoke() {
        UiControl container = controller.getContainer();
        if (container.isDisposed()) {
            return Unit.INSTANCE;
        }
        if (container.parent != null) {
            container.parent.removeChild(container);
        }
        container.dispose();
        return Unit.INSTANCE;
    }
}
