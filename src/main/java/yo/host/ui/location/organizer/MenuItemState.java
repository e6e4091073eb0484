/*
 * Holds the display state of a menu item: a title plus visible and pinned flags fixed at
 * construction, and an expanded flag that callers may change later. The no-argument constructor
 * passes mask 15, which has bits 1, 2, 4 and 8 all set, so every parameter takes its default: a
 * null title and all flags false.
 */
package yo.host.ui.location.organizer;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MenuItemState {
    public final String title;
    public final boolean visible;
    public final boolean pinned;
    public boolean expanded;

    public MenuItemState() {
        this(null, false, false, false, 15, null);
    }

    public MenuItemState(String title, boolean visible, boolean pinned, boolean expanded) {
        this.title = title;
        this.visible = visible;
        this.pinned = pinned;
        this.expanded = expanded;
    }

    public /* synthetic */ MenuItemState(String title, boolean visible, boolean pinned, boolean expanded, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : title, (mask & 2) != 0 ? false : visible, (mask & 4) != 0 ? false : pinned, (mask & 8) == 0 ? expanded : false);
    }
}
