/*
 * Links a BackStack of location selections to the app's location state. selectLocation pushes
 * location entries and popBackStack pops one. The pop listener switches the street-men controller
 * to the exposed entry's location, or to rootLocation once the stack is empty, then commits and
 * applies it in the app. The app's reset-to-home signal clears the stack. release detaches both
 * listeners and nulls every reference, so it must be the last call.
 */
package yo.activity;

import rs.lib.mp.Logger;
import lib.android.util.PathUtils;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.ThreadAssert;

import yo.app.App;
import yo.host.Host;
import yo.lib.mp.model.location.StreetMenController;

public class BackStackController {
	private BaseMainFragment fragment;
	private App app;
	private BackStack backStack = new BackStack();
	/**
	 * Location restored when a pop empties the stack. It starts as "#home" and changeRootLocation
	 * replaces it.
	 */
	private String rootLocation = "#home";
	private LibEventListener backStackListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			BackStack.BackStackPopEvent e = (BackStack.BackStackPopEvent)event;
			BackStack.BackStackItem item = e.item;
			// Pops that expose a non-location item are ignored. A null item means the stack is now
			// empty, so the root location is used.
			if (item instanceof BackStack.LocationBackStackItem || item == null) {
				String locationId = BackStackController.this.rootLocation;
				if (e.item != null) {
					String itemLocationId = ((BackStack.LocationBackStackItem)e.item).locationId;
					if (itemLocationId != null) {
						locationId = itemLocationId;
					}
				}
				Logger.info("YoBackStackController", "onBackStackPop: switching location to " + locationId);
				StreetMenController streetMenController = Host.getInstance().getModel().getStreetMenController();
				// The order matters: switch, then commit, then applySelectedLocation, so the app
				// reads the already committed selection.
				streetMenController.switchLocation(locationId, true);
				streetMenController.commit();
				BackStackController.this.app.applySelectedLocation(true);
			}
		}
	};
	private final LibEventListener appEventListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			BackStackController.this.backStack.clear();
		}
	};

	public BackStackController(App app, BaseMainFragment fragment) {
		this.fragment = fragment;
		this.app = app;
		this.backStack.changes.addListener(this.backStackListener);
		this.app.onResetToHomeSignal.addListener(this.appEventListener);
	}

	public void changeRootLocation(String locationId) {
		Logger.info("YoBackStackController", "changeRootLocation: " + locationId);
		ThreadAssert.assertMainThread();
		PathUtils.checkNotNull(locationId, "location id can not be null");
		this.rootLocation = locationId;
		// When the top entry equals the new root, one entry is dropped from the bottom. For
		// example, [a, b] with new root b becomes [b].
		if (!this.backStack.isEmpty()) {
			BackStack.BackStackItem peekItem = this.backStack.peek();
			if (peekItem instanceof BackStack.LocationBackStackItem) {
				BackStack.LocationBackStackItem locationItem = (BackStack.LocationBackStackItem)peekItem;
				if (locationItem.locationId.equals(locationId)) {
					this.backStack.removeBottom();
				}
			}
		}
	}

	public void release() {
		this.backStack.changes.removeListener(this.backStackListener);
		if (this.app != null) {
			this.app.onResetToHomeSignal.removeListener(this.appEventListener);
		}
		this.fragment = null;
		this.app = null;
		this.backStack = null;
	}

	public void selectLocation(String locationId, boolean ignoreEmpty) {
		Logger.info("YoBackStackController", "onLocationSelect: " + locationId);
		BackStack.BackStackItem item;
		ThreadAssert.assertMainThread();
		PathUtils.checkNotNull(locationId, "locationId can't be null");
		PathUtils.checkCondition(!"#home".equals(locationId), "Home not allowed here");
		BackStack.BackStackItem currentItem = this.backStack.peek();
		// With ignoreEmpty true and an empty stack, nothing is pushed, so the first selection
		// after start or reset does not become a back entry. With false, every new location is
		// pushed.
		if (!ignoreEmpty || currentItem != null) {
			item = new BackStack.LocationBackStackItem(locationId);
			// An equal item means the same location id as the top, so reselecting the shown
			// location adds no entry.
			if (!item.equals(currentItem)) {
				this.backStack.push(item);
				return;
			} else {
				Logger.info("YoBackStackController", "onLocationSelect: skipping");
				return;
			}
		}
		Logger.info("YoBackStackController", "onLocationSelect: skipping");
	}

	public boolean popBackStack() {
		ThreadAssert.assertMainThread();
		return this.backStack.pop();
	}
}
