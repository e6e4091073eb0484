/*
 * Ties the town's ambient and wind sounds to a landscape context. It creates a
 * UniversalSoundContext with a fresh TimerQueue, builds both controllers on it, and refreshes the
 * context and wind whenever a landscape change affects sound. Construct it, call start to
 * subscribe and sync, toggle setPlay, and call dispose to unsubscribe and release everything.
 */
package yo.lib.sound.town;

import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.time.TimerQueue;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.event.ValueEvent;

import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.mp.model.location.moment.ChangeFlags;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class TownSoundController {
	private WindSoundController myWindController;
	private TownAmbientSoundController myAmbientController;
	private UniversalSoundContext mySoundContext;
	private double myCurrentSunElevation;
	private LandscapeContext landscapeContext;

	public TownSoundController(LandscapeContext landscapeContext, DynamicWindModel wind) {
		// Starting as NaN makes the first astro-only change unequal to the cache, so it always
		// triggers a refresh.
		this.myCurrentSunElevation = Double.NaN;
		this.onLandscapeContextChange = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				ValueEvent e = (ValueEvent) event;
				LandscapeDelta delta = (LandscapeDelta) e.value;
				// A full or weather change refreshes unconditionally and stores the current
				// elevation as the new baseline.
				if (delta.allChanged || delta.weatherChanged) {
					TownSoundController.this.myCurrentSunElevation = TownSoundController.this.landscapeContext.momentModel.astro.getSunMoonState().sun.elevation;
					TownSoundController.this.reflectModel();
					return;
				}

				// Only a change of the sun elevation matters for sounds
				ChangeFlags momentModelDelta = delta.momentModelDelta;
				if (momentModelDelta != null && momentModelDelta.astro) {
					// The elevation is narrowed to float precision before it is compared and
					// cached in this branch.
					double sunEl = (float) TownSoundController.this.landscapeContext.momentModel.astro.getSunMoonState().sun.elevation;
					if (TownSoundController.this.myCurrentSunElevation != sunEl) {
						TownSoundController.this.myCurrentSunElevation = sunEl;
						TownSoundController.this.reflectModel();
					}
				}

			}
		};
		this.landscapeContext = landscapeContext;
		mySoundContext = new UniversalSoundContext(landscapeContext.locationContext, landscapeContext);
		mySoundContext.timerQueue = new TimerQueue();

		myAmbientController = new TownAmbientSoundController(mySoundContext);
		myWindController = new WindSoundController(mySoundContext, wind);
		myWindController.leavesSupport = false;
	}

	/**
	 * The context is reloaded before wind updates, since the wind controller was built on it.
	 */
	private void reflectModel () {
		mySoundContext.readLandscapeContext();
		myWindController.update();
	}
	
	public void dispose() {
		// The listener is detached first so no event reaches reflectModel during teardown. The
		// shared context is disposed after the controllers built on it.
		this.landscapeContext.changeEvents.remove(onLandscapeContextChange);
		
		myAmbientController.dispose();
		myAmbientController = null;
		
		myWindController.dispose();
		myWindController = null;
		
		mySoundContext.dispose();
		mySoundContext = null;
	}
	
	public void setPlay(boolean value) {
		mySoundContext.setPlay(value);
	}
	
	public void start() {
		// Subscribing happens here, and the following reflectModel sets the initial sound state
		// without waiting for an event.
		this.landscapeContext.changeEvents.add(onLandscapeContextChange);
		
		reflectModel();
	}
	private LibEventListener onLandscapeContextChange;
}
