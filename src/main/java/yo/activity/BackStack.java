/*
 * Keeps the in-app back history as a list whose last element is the top. push skips an item equal
 * to the current top. pop removes the top and dispatches a BackStackPopEvent on changes carrying
 * the new top, or null when the stack became empty. Items are equal by name, and location items
 * also compare their location id. clear, pop and push assert the main thread.
 */
package yo.activity;

import java.util.LinkedList;
import java.util.List;

import rs.lib.mp.Logger;
import lib.android.event.EventDispatcher;
import lib.android.util.PathUtils;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.strings.ThreadAssert;

public class BackStack {
	/**
	 * Index 0 is the bottom (oldest entry) and the last index is the top.
	 */
	private List<BackStackItem> items = new LinkedList<BackStackItem>();
	public EventDispatcher changes = new EventDispatcher<BackStackPopEvent>();

	public void clear() {
		ThreadAssert.assertMainThread();
		Logger.info("YoBackStack", "clear");
		items.clear();
	}

	public BackStackItem peek() {
		if (items.isEmpty()) return null;
		return items.get(items.size() - 1);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
	

	public boolean pop() {
		ThreadAssert.assertMainThread();
		Logger.debug("YoBackStack", "popItem: count=%d", this.items.size());
		if (this.items.isEmpty()) {
			return false;
		}
		this.items.remove(this.items.size() - 1);
		// The event carries the item now exposed, not the removed one. Popping [a, b] reports a,
		// and popping [a] reports null.
		BackStackItem item = this.items.isEmpty() ? null : this.items.get(this.items.size() - 1);
		BackStackPopEvent event = new BackStackPopEvent(item);
		changes.dispatch(event);
		return true;
	}
	
	public void push(BackStackItem item) {
		ThreadAssert.assertMainThread();
		int before = items.size();
		Logger.debug("YoBackStack", "putItem: %s", item);
		// Only consecutive duplicates are collapsed. Pushing location x twice leaves one entry,
		// but x, y, x keeps three.
		if (!this.items.isEmpty() && this.items.get(this.items.size() - 1).equals(item)) return;
		this.items.add(item);	
		Logger.debug("YoBackStack", "putItem: items before %d, after %d", before, items.size());
	}

	public void removeBottom() {
		Logger.info("YoBackStack", "removeBottomItem");
		// Removes the oldest entry. On an empty list LinkedList.remove(0) throws
		// IndexOutOfBoundsException.
		this.items.remove(0);
	}

	public static class BackStackItem {
		public String name;
		
		public BackStackItem(String name) {
			this.name = name;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == null) return false;
			if (this == o) return true;
			BackStackItem item = (BackStackItem)o;
			// Only names are compared here, so any two plain items with the same name are equal.
			return this.name.equals(item.name);
		}
		
		public String toString() {
			return name;
		}
	}
	
	public static class LocationBackStackItem extends BackStackItem {
		
		public String locationId;
		
		public LocationBackStackItem(String locationId) {
			super("location");
			PathUtils.checkNotNull(locationId, "locationId can't be null");
			this.locationId = locationId;
		}
		
		@Override
		public boolean equals(Object o) {
			// The names must match first. Then the other object must also be a location item
			// carrying the same location id.
			boolean superResult = super.equals(o);
			if (!superResult) return false;
			if (!(o instanceof LocationBackStackItem)) return false;
			LocationBackStackItem item = (LocationBackStackItem)o;
			return this.locationId.equals(item.locationId);
		}
		
		public String toString() {
			return super.toString() + String.format(", location=%s", this.locationId);
		}
	}
	
	public static class BackStackPopEvent extends LibEvent {
		public BackStackItem item;
		
		public BackStackPopEvent(BackStackItem item) {
			super(LibEvent.Companion.getDefaultType());
			this.item = item;
		}
	}
}
