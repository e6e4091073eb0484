/*
 * Adapts an ActionTarget to a no-argument Kotlin function whose invoke() calls perform() and
 * returns null.
 */
package yo.app.hud;

public final class ActionCallback implements kotlin.jvm.functions.Function0 {
    public final ActionTarget action;

    public ActionCallback(ActionTarget action) {
        this.action = action;
    }

    @Override
    public final Object invoke() {
        action.perform();
        return null;
    }
}
