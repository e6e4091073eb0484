package yo.host.ui.landscape.menu.action;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A dialog the view shows for a view model: message, optional choice labels and answer callbacks.
 * Title, message, labels and callbacks start null, selectedIndex at 0, and the flags false unless set.
 */
public class AlertMessage {

    public boolean visible;
    public boolean locked;
    public int selectedIndex;
    public CharSequence[] labels;
    public String title;
    public String message;
    public Function0<Unit> agreeCallback;
    public Function0<Unit> disagreeCallback;
    public Function0<Unit> cancelCallback;

    public AlertMessage() {
    }

    public AlertMessage(boolean visible) {
        this.visible = visible;
    }
}
