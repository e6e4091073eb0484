/*
 * Event of type "badge" that carries the PromoItem it concerns.
 */
package yo.app.badge;

import rs.lib.mp.event.LibEvent;

public class BadgeSprite extends LibEvent {
    public PromoItem model;

    public BadgeSprite(PromoItem item) {
        super("badge");
        model = item;
    }
}
