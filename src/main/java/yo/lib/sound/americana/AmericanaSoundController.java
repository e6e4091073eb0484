/*
 * Keeps the sounds of a landscape in step with that landscape. It builds one UniversalSoundContext
 * with its own TimerQueue and attaches an ambient controller and a wind controller to it. When the
 * landscape reports a change that affects sound, it reloads the landscape into that context. Call
 * start after construction to subscribe and do the first sync, use setPlay to pause or resume
 * through the context, and call dispose to unsubscribe and release the children.
 */
package yo.lib.sound.americana;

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

public class AmericanaSoundController {
	private WindSoundController myWindController;
	private AmericanaAmbientSoundController myAmbientController;
	private UniversalSoundContext mySoundContext;
	private double myCurrentSunElevation;
	private LandscapeContext landscapeContext;

	public AmericanaSoundController(LandscapeContext landscapeContext, DynamicWindModel wind) {
		// NaN is unequal to every value, so the first astro-only change after construction always
		// passes the elevation check and refreshes.
		this.myCurrentSunElevation = Double.NaN;
		this.onLandscapeContextChange = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				ValueEvent e = (ValueEvent) event;
				LandscapeDelta delta = (LandscapeDelta) e.value;
				// A full or weather change refreshes without checking the elevation, and it
				// re-caches the elevation so the next astro-only change compares against a current
				// value.
				if (delta.allChanged || delta.weatherChanged) {
					AmericanaSoundController.this.myCurrentSunElevation = AmericanaSoundController.this.landscapeContext.momentModel.astro.getSunMoonState().sun.elevation;
					AmericanaSoundController.this.reflectModel();
					return;
				}

				// Only a change of the sun elevation matters for sounds
				ChangeFlags momentModelDelta = delta.momentModelDelta;
				if (momentModelDelta != null && momentModelDelta.astro) {
					double sunEl = AmericanaSoundController.this.landscapeContext.momentModel.astro.getSunMoonState().sun.elevation;
					if (AmericanaSoundController.this.myCurrentSunElevation != sunEl) {
						AmericanaSoundController.this.myCurrentSunElevation = sunEl;
						AmericanaSoundController.this.reflectModel();
					}
				}

			}
		};
		this.landscapeContext = landscapeContext;
		mySoundContext = new UniversalSoundContext(landscapeContext.locationContext, landscapeContext);
		mySoundContext.timerQueue = new TimerQueue();

		myAmbientController = new AmericanaAmbientSoundController(mySoundContext);
		myWindController = new WindSoundController(mySoundContext, wind);
		myWindController.leavesSupport = false;
	}

	/**
	 * Loads the landscape into the shared context before updating the wind controller, which was
	 * built on that same context.
	 */
	private void reflectModel () {
		mySoundContext.readLandscapeContext();
		myWindController.update();
	}
	
	public void dispose() {
		// The listener is removed first so a late event cannot call reflectModel while the
		// children are being nulled. The context goes last because both children were created with
		// it.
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
		// The immediate reflectModel gives the sounds their initial state instead of waiting for
		// the first change event.
		this.landscapeContext.changeEvents.add(this.onLandscapeContextChange);
		
		reflectModel();
	}
	private LibEventListener onLandscapeContextChange;
}
