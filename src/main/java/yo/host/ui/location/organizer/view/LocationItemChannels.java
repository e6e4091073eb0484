/*
 * Holds one event dispatcher per kind of list event, so that rows and their listeners connect
 * through shared channels. Each notify method fires exactly one channel, and clearAll removes the
 * listeners from all seven dispatchers.
 */
package yo.host.ui.location.organizer.view;

import android.view.View;

import lib.android.event.EventDispatcher;

public final class LocationItemChannels {
	public final EventDispatcher<Object> allChannel = new EventDispatcher<>();
	public final EventDispatcher<Integer> positionChannel = new EventDispatcher<>();
	public final EventDispatcher<ListItem> itemChannel = new EventDispatcher<>();
	public final EventDispatcher<PressEvent> itemPresses = new EventDispatcher<>();
	public final EventDispatcher<ListItem> itemSwipes = new EventDispatcher<>();
	public final EventDispatcher<ListItem> itemSelections = new EventDispatcher<>();
	public final EventDispatcher<ListItem> itemDrags = new EventDispatcher<>();

	public final void clearAll() {
		this.itemSwipes.removeAll();
		this.itemSelections.removeAll();
		this.itemPresses.removeAll();
		this.itemDrags.removeAll();
		this.positionChannel.removeAll();
		this.itemChannel.removeAll();
		this.allChannel.removeAll();
	}

	public final void notifyFavoriteToggled(LocationItem item) {
		// Favorite toggles go out on itemDrags, so listeners for them must subscribe there.
		this.itemDrags.dispatch(item);
	}

	public final void notifyDeleteRequested(LocationItem item) {
		// Delete requests travel on itemSwipes.
		this.itemSwipes.dispatch(item);
	}

	public final void notifyMoveRequested(LocationItem item) {
		// Move requests travel on itemSelections.
		this.itemSelections.dispatch(item);
	}

	public final void notifyPressed(View view, LocationItem item) {
		// Each press wraps the view and the item in a new PressEvent.
		this.itemPresses.dispatch(new PressEvent(view, item));
	}
}
