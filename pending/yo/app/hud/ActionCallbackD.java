/*
 * Adapts an ActionTargetD to a no-argument Kotlin function whose invoke() calls perform() and
 * returns null.
 */
package yo.app.hud;

public final class ActionCallbackD implements kotlin.jvm.functions.Function0 {
    public final ActionTargetD action;

    public ActionCallbackD(ActionTargetD action) {
        this.action = action;
    }

    @Override
    public final Object invoke() {
        action.perform();
        return null;
    }
}
