package yo.app.hud;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Posted once the live button exists: applies its first state (the first placement of the button
 * group jumps, without the slide animation).
 */
final class ShowLiveButtonTask implements Function0<Unit> {
    private final LiveButtonController controller;

    ShowLiveButtonTask(LiveButtonController controller) {
        this.controller = controller;
    }

    @Override
    public Unit invoke() {
        controller.updateFocusState();
        return Unit.INSTANCE;
    }
}
