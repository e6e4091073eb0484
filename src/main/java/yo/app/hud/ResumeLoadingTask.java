package yo.app.hud;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Enqueued on the stage thread when the network is back: retries the panel's loading there.
 */
final class ResumeLoadingTask implements Function0<Unit> {
    private final LandscapePanel panel;

    ResumeLoadingTask(LandscapePanel panel) {
        this.panel = panel;
    }

    @Override
    public Unit invoke() {
        if (!panel.isDisposed()) {
            panel.retry();
        }
        return Unit.INSTANCE;
    }
}
