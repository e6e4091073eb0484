/*
 * Base promo badge: subclasses override isAvailable, false by default, and start, and signal
 * changes through events.
 */
package yo.app.badge;

import lib.android.event.EventDispatcher;
import app.ui.button.UiControl;

public class PromoItem extends UiControl {

    public final EventDispatcher events = new EventDispatcher<>();

    public boolean isAvailable() {
        return false;
    }

    public void start() {
    }
}
