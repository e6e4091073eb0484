/*
 * Drives the station soundscape from a landscape. It creates one UniversalSoundContext with a
 * private TimerQueue and builds four controllers on it: ambient, wind, a bird controller and a
 * cricket controller. Landscape change events decide when to reload the context and update wind,
 * birds and crickets. The lifecycle is constructor, then start to subscribe and sync once, then
 * setPlay as needed, then dispose, which detaches the listener first.
 */
package yo.lib.sound.station;

import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.time.TimerQueue;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.event.ValueEvent;

import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.mp.model.location.moment.ChangeFlags;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class StationSoundController {
	private WindSoundController myWindController;
	private StationAmbientSoundController myAmbientController;
	private BirdMultiSoundController1 myBirdMultiController;
	private UniversalSoundContext mySoundContext;
	private double myCurrentSunElevation;
	private LandscapeContext context;
	private CricketSoundController myCricketController;

	public StationSoundController(LandscapeContext context, DynamicWindModel wind) {
		// NaN never equals a real elevation, so the first astro change seen after start always
		// counts as a change.
		this.myCurrentSunElevation = Double.NaN;
		this.onLandscapeContextChange = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				ValueEvent e = (ValueEvent) event;
				LandscapeDelta delta = (LandscapeDelta) e.value;
				// Weather or full changes can alter sounds regardless of the sun, so they refresh
				// at once and reset the cached elevation.
				if (delta.allChanged || delta.weatherChanged) {
					StationSoundController.this.myCurrentSunElevation = StationSoundController.this.context.momentModel.astro.getSunMoonState().sun.elevation;
					StationSoundController.this.reflectModel();
					return;
				}

				// Only a change of the sun elevation matters for sounds
				ChangeFlags momentModelDelta = delta.momentModelDelta;
				if (momentModelDelta != null && momentModelDelta.astro) {
					double sunEl = StationSoundController.this.context.momentModel.astro.getSunMoonState().sun.elevation;
					// Astro flags can be raised without the sun moving, and this comparison skips
					// those refreshes.
					if (StationSoundController.this.myCurrentSunElevation != sunEl) {
						StationSoundController.this.myCurrentSunElevation = sunEl;
						StationSoundController.this.reflectModel();
					}
				}

			}
		};
		this.context = context;
		mySoundContext = new UniversalSoundContext(context.locationContext, context);
		mySoundContext.timerQueue = new TimerQueue();

		myAmbientController = new StationAmbientSoundController(mySoundContext);
		myWindController = new WindSoundController(mySoundContext, wind);
		myWindController.leavesSupport = false;
		myBirdMultiController = new BirdMultiSoundController1(mySoundContext);
		myCricketController = new CricketSoundController(mySoundContext);
	}

	/**
	 * The context must be refreshed before the three updates, since all of those controllers were
	 * constructed on it. The ambient controller is not updated here.
	 */
	private void reflectModel () {
		mySoundContext.readLandscapeContext();
		myWindController.update();
		myBirdMultiController.update();
		myCricketController.update();
	}
	
	public void dispose() {
		// Removing the listener before the teardown prevents an event from reaching reflectModel
		// on nulled controllers. mySoundContext is disposed after the controllers built on it.
		this.context.changeEvents.remove(onLandscapeContextChange);
		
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
		// Registering here, not in the constructor, lets a caller build the controller without it
		// reacting yet. The following reflectModel does the initial sync.
		this.context.changeEvents.add(this.onLandscapeContextChange);
		
		reflectModel();
	}
	private LibEventListener onLandscapeContextChange;
}
