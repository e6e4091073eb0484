package yo.app.badge;

import rs.lib.mp.event.LibEvent;

/**
 * Sent on a PromoItem's events when its availability changes, so the panel can show or hide it.
 */
public class PromoItemEvent extends LibEvent {
    public final PromoItem item;

    public PromoItemEvent(PromoItem item) {
        super("change");
        this.item = item;
    }
}
