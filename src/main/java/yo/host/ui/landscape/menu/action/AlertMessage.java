package yo.host.ui.landscape.menu.action;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Items, title and callbacks start null, selectedIndex at 0, and the flags false unless set.
 */
public class AlertMessage {

    public boolean cancelable;
    public boolean showCheckbox;
    public int selectedIndex;
    public CharSequence[] items;
    public String title;
    public Function0<Unit> onNegative;
    public Function0<Unit> onNeutral;
    public Function0<Unit> onPositive;

    public AlertMessage() {
    }

    public AlertMessage(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }
}
