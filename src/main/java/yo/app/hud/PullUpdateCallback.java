/*
 * Wraps a PullRefreshController as a no-argument Kotlin function so onRefresh can be posted to a
 * thread controller; invoke returns null.
 */
package yo.app.hud;

public final class PullUpdateCallback implements kotlin.jvm.functions.Function0 {
    public final PullRefreshController controller;

    public PullUpdateCallback(PullRefreshController controller) {
        this.controller = controller;
    }

    @Override
    public final Object invoke() {
        controller.onRefresh();
        return null;
    }
}
