/*
 * Event named "press" that carries the pressed view and its list item to press listeners.
 */
package yo.host.ui.location.organizer.view;

import android.view.View;

import rs.lib.mp.event.LibEvent;

public final class PressEvent extends LibEvent {
	public final View view;
	public final ListItem item;

	public PressEvent(View view, ListItem item) {
		super("press");
		this.view = view;
		this.item = item;
	}
}
