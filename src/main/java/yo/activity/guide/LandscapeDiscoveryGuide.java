/*
 * Runs the landscape-discovery flow: launch posts doLaunch to the app's thread controller,
 * startGuide builds a HudHint on the HUD guide layer, and the hint's completion callback opens the
 * landscape organizer unless the guide or app is being disposed. Callers configure the public
 * fields (title, scrollToLandscape, scrollToMiddle, galleryAndCameraDiscovery, mode) before start,
 * because startLoading and openLandscapeActivity read them only at that point. Two paths end the
 * guide. The hint's finish event can end it on the main thread, and the organizer's result
 * listener can end it. Both paths set hasNewItems.
 */
package yo.activity.guide;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import kotlin.Unit;

import lib.base.EventNames;
import rs.lib.mp.Logger;
import lib.android.Platform;
import lib.android.intent.ResultListener;
import rs.lib.mp.event.EventFlow;

import rs.lib.mp.Analytics;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;

import yo.app.view.hud.GuideLayer;
import yo.app.view.hud.HudHint;

public class LandscapeDiscoveryGuide extends Guide {
	/**
	 * Handles the hint's finish event once, because it unsubscribes itself first. The guide is
	 * finished only when the hint reports RESULT_CANCELLED.
	 */
	private LibEventListener<LibEvent> loadListener = new LibEventListener<LibEvent>() {
		private Unit glFinish() {
			// Guards against a second finish when the organizer result has already ended the
			// guide.
			if (LandscapeDiscoveryGuide.this.finished) {
				return null;
			}
			if (LandscapeDiscoveryGuide.this.getApp() == null) {
				Logger.warning("Guide.glFinish(), app is null, skipped", "this=LandscapeDiscoveryGuide");
				return null;
			}
			LandscapeDiscoveryGuide.this.finish();
			return null;
		}

		@Override
		public void onEvent(LibEvent event) {
			HudHint.FinishEvent e = (HudHint.FinishEvent) event;
			HudHint load = e.hint;
			load.onFinish.remove(this);
			// A cancelled hint counts as having new items. Any other result leaves hasNewItems
			// false and the guide running.
			LandscapeDiscoveryGuide.this.hasNewItems = e.result == HudHint.RESULT_CANCELLED;
			if (!LandscapeDiscoveryGuide.this.hasNewItems) {
				return;
			}
			// The finish is posted to the main thread rather than run inside the hint's event
			// dispatch.
			Platform.getCurrent().mainThread.post(() -> glFinish());

		}
	};
	private ResultListener galleryListener = new ResultListener() {
		@Override
		public void onResult(Intent intent) {
			// isExitAll is true only for a returned intent whose extra is explicitly false. A null
			// intent, or one without the extra, falls back to the default true, so isExitAll stays
			// false.
			boolean isExitAll = intent != null && !intent.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true);
			if (LandscapeDiscoveryGuide.this.galleryAndCameraDiscovery && !isExitAll) {
				LandscapeDiscoveryGuide.this.hasNewItems = true;
			}
			// Finishing is skipped when the guide is no longer running, for example after the hint
			// path already ended it.
			if (LandscapeDiscoveryGuide.this.isRunning()) {
				LandscapeDiscoveryGuide.this.finish();
			}
		}
	};
	/**
	 * Dispatched just before the organizer opens, so listeners can update state first.
	 * NewLandscapesGuide uses it to mark home landscapes notified.
	 */
	public EventFlow<Object> updateEvents = new EventFlow<>();
	public boolean hasNewItems = false;
	public String title = null;
	public String scrollToLandscape = null;
	public boolean scrollToMiddle = false;
	public boolean galleryAndCameraDiscovery = false;
	public int mode = HudHint.MODE_DEFAULT;

	/**
	 * The title defaults to the localized "Landscape collection", and a caller may overwrite it
	 * before start.
	 */
	public LandscapeDiscoveryGuide(GuideHost host) {
		super(host);
		this.title = ErrorStrings.get("Landscape collection");
	}

	/**
	 * Shows the HUD hint. Its Runnable is the continuation that either opens the organizer or ends
	 * the guide, and loadListener separately watches the hint's finish event.
	 */
	private void startLoading() {
		GuideLayer layer = getApp().getView().getScreen().getHud().getGuideLayer();
		HudHint load = new HudHint(layer, new Runnable() {
			private Unit onHintFinished() {
				if (LandscapeDiscoveryGuide.this.isDisposed()) {
					LandscapeDiscoveryGuide.this.finish();
					return null;
				}

				// The guide also ends without opening the organizer while the app is tearing down.
				if (LandscapeDiscoveryGuide.this.getApp().isDisposingFlag()) {
					LandscapeDiscoveryGuide.this.finish();
					return null;
				}

				LandscapeDiscoveryGuide.this.openLandscapeActivity();
				return null;
			}

			@Override
			public void run() {
				// The continuation is re-posted to the main thread, where the disposal checks and
				// the activity launch happen.
				Platform.getCurrent().mainThread.post(() -> onHintFinished());
			}
		});
		load.setTitle(this.title);
		load.mode = this.mode;
		load.onFinish.add(this.loadListener);
		load.show();
	}

	/**
	 * Packs the scroll target into a Bundle for the organizer. galleryListener later reads the
	 * result through the same gallery-discovery extra key.
	 */
	private void openLandscapeActivity() {
		Bundle b = new Bundle();
		b.putString("extra_scroll_to_landscape", this.scrollToLandscape);
		b.putBoolean("extra_scroll_to_middle", this.scrollToMiddle);
		// The flag is written only when set, so galleryListener's default of true applies to runs
		// that did not request gallery discovery.
		if (this.galleryAndCameraDiscovery) {
			b.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
		}
		this.updateEvents.dispatch();
		HashMap<String, String> params = new HashMap<>();
		params.put("name", "landscape_discovery_guide_open_landscape");
		Analytics.logEvent(EventNames.GUIDE_EVENT, params);
		getHost().getLandscapeController().openLandscapeOrganizer(b, galleryListener);
	}

	@Override
	protected void launch() {
		// The actual start is deferred to the app's thread controller, and startGuide re-checks
		// disposal when it runs.
		getApp().getThreadController().post(() -> doLaunch());
	}

	private Unit startGuide() {
		if (isDisposed()) {
			return null;
		}
		startLoading();
		return null;
	}

	public Unit doLaunch() {
		startGuide();
		return null;
	}
}
