/*
 * Holds the promo badges and shows only those that report themselves available. doInit creates the
 * three items; start must follow it, starting each item, subscribing to its events and adding the
 * available ones. itemUpdateListener then nests or removes an item as its availability changes.
 * showPanel slides the panel through a DobSlideController, and doDispose unsubscribes and disposes
 * every item.
 */
package yo.app.badge;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObjectUtil;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import app.timeline.DobSlideController;
import rslib.android.gl.ui.UiPanel;
import rslib.android.gl.ui.layout.LayoutSpec;

import yo.app.App;
import yo.app.hud.LandscapeScreen;

public class PromoPanel extends UiPanel {
    private LibEventListener<LibEvent> itemUpdateListener = e -> {
        PromoItem item = ((PromoItemEvent) e).item;
        // The event carries its item, so this one listener serves all three badges.
        DisplayObjectUtil.nestChild(this, item, item.isAvailable());
    };
    private ArrayList<PromoItem> items = new ArrayList<>();
	private final App host;
	private DobSlideController hintController;

	public PromoPanel(App app) {
		super(createLayout());
		host = app;
		hintController = new DobSlideController(this);
	}

	private static LayoutSpec createLayout() {
		return new LayoutSpec();
	}

	@Override
	protected void doDispose() {
        int stop = items.size();

        for (int i = 0; i < stop; i++) {
            PromoItem item = items.get(i);
            item.events.remove(itemUpdateListener);
            if (!item.isDisposed()) {
                item.dispose();
            }
        }

        items.clear();
        // items is null after disposal, so start must not run afterwards.
        items = null;
        DobSlideController hintController = this.hintController;
        if (hintController != null && hintController.isBusy()) {
            this.hintController.stop();
            this.hintController = null;
        }
        super.doDispose();
    }

	@Override
	protected void doInit() {
		super.doInit();
        items.add(new HolidayCountdownBadge(host));
        items.add(new EggHunt(host));
        items.add(new WorldCupItem(host));
    }

	public void showPanel(boolean show) {
		LandscapeScreen screen = this.host.getView().screen;
		setX(0.0F);
		this.hintController.setBounds(screen);
		// Showing selects mode 1 and hiding selects mode 2 before the slide to the nearest edge.
		this.hintController.setMode(show ? 1 : 2);
		this.hintController.slideToNearestEdge();
	}

	/**
	 * Lets taps through to the items, or blocks them (while a game runs).
	 */
	public void setEnabled(boolean value) {
		setInteractive(value);
	}

	public void start() {
		int stop = this.items.size();

		for (int i = 0; i < stop; ++i) {
			PromoItem item = this.items.get(i);
			item.start();
			item.events.add(this.itemUpdateListener);
			if (item.isAvailable()) {
				this.addChild(item);
			}
		}
	}
}
