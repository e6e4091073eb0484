package yo.app.hud;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.thread.ThreadController;

/**
 * Posted once the live button exists: applies its first state (the first placement of the button
 * group jumps, without the slide animation) on the HUD's thread, where the controller was made.
 */
final class ShowLiveButtonTask implements Function0<Unit> {
    private final LiveButtonController controller;
    private final ThreadController hudThread = PlatformKt.getThreadController();

    ShowLiveButtonTask(LiveButtonController controller) {
        this.controller = controller;
    }

    @Override
    public Unit invoke() {
        hudThread.post(() -> {
            controller.updateFocusState();
            return Unit.INSTANCE;
        });
        return Unit.INSTANCE;
    }
}
