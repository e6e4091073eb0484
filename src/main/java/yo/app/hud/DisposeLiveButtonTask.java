package yo.app.hud;

import app.ui.button.UiControl;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.thread.ThreadController;

/**
 * Posted by LiveButtonController.dispose(): takes the live button group off the HUD and disposes
 * it on the HUD's thread, where the controller disposes, unless the screen has disposed it already.
 */
final class DisposeLiveButtonTask implements Function0<Unit> {
    private final LiveButtonController controller;
    private final ThreadController hudThread = PlatformKt.getThreadController();

    DisposeLiveButtonTask(LiveButtonController controller) {
        this.controller = controller;
    }

    @Override
    public Unit invoke() {
        hudThread.post(this::dispose);
        return Unit.INSTANCE;
    }

    private Unit dispose() {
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
