/*
 * Function object holding an EggHunt and a string; invoking it passes the string to onIdeaRequest
 * and returns null.
 */
package yo.app.badge;

import kotlin.jvm.functions.Function0;

public final class SetTextAction implements Function0 {
    public final EggHunt target;
    public final String text;

    public SetTextAction(EggHunt hunt, String text) {
        target = hunt;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        target.onIdeaRequest(text);
        return null;
    }
}
