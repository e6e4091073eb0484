/*
 * Finish callback shared by the controller's fade-outs: a successful finish reaches the
 * controller's onFinish, while an unsuccessful one is ignored and leaves the running state
 * unchanged.
 */
package app.waitscreen;

import yo.lib.gl.ui.screen.wait.WaitScreen;

public final class ScreenFinishCallback implements WaitScreen.FinishCallback {
    final WaitScreenController controller;

    ScreenFinishCallback(WaitScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onFinish(boolean success) {
        if (success) {
            WaitScreenController.runOnFinish(this.controller);
        }
    }
}
