package yo.host.ui.location.organizer.view;

import android.view.View;

import lib.android.event.EventDispatcher;

/**
 * Event dispatchers for the organizer list. Holders raise events through the notify methods.
 */
public final class LocationItemChannels {
	public final EventDispatcher<Object> allChannel = new EventDispatcher<>();
	public final EventDispatcher<Integer> positionChannel = new EventDispatcher<>();
	public final EventDispatcher<ListItem> itemChannel = new EventDispatcher<>();
	public final EventDispatcher<PressEvent> pressChannel = new EventDispatcher<>();
	public final EventDispatcher<ListItem> deleteEvents = new EventDispatcher<>();
	public final EventDispatcher<ListItem> reorderEvents = new EventDispatcher<>();
	public final EventDispatcher<ListItem> favoriteEvents = new EventDispatcher<>();

	/**
	 * Removes the listeners from every channel, including the ones with no notify method here.
	 * Call it on teardown so listeners are not kept alive.
	 */
	public final void clearAll() {
		this.deleteEvents.removeAll();
		this.reorderEvents.removeAll();
		this.pressChannel.removeAll();
		this.favoriteEvents.removeAll();
		this.positionChannel.removeAll();
		this.itemChannel.removeAll();
		this.allChannel.removeAll();
	}

	public final void notifyFavoriteToggled(LocationItem item) {
		this.favoriteEvents.dispatch(item);
	}

	public final void notifyDeleteRequested(LocationItem item) {
		this.deleteEvents.dispatch(item);
	}

	public final void notifyMoveRequested(LocationItem item) {
		this.reorderEvents.dispatch(item);
	}

	public final void notifyPressed(View view, LocationItem item) {
		// A new PressEvent is created for each press, pairing the view with its item.
		this.pressChannel.dispatch(new PressEvent(view, item));
	}
}
