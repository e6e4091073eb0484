/*
 * Builds the valley soundscape. Wind, birds, crickets and a sheep flock share one
 * UniversalSoundContext with its own timer queue, while a town clock runs on its own objects.
 * start() subscribes to landscape changes and does a first refresh, and each relevant change
 * rereads the context and then updates the context-based controllers. dispose() unsubscribes,
 * releases the clock and wind controllers, and then releases the shared context along with its
 * timer queue and registered sounds.
 */
package yo.lib.sound;

import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.time.TimerQueue;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.town.TownClockSoundController;

public class ValleySoundController {
	private UniversalSoundContext mySoundContext;
	private CricketSoundController myCricketController;
	private WindSoundController myWindController;
	private TownClockSoundController myClockController;
	private BirdMultiSoundController1 myBirdMultiController;
	private SheepFlockSoundController mySheepFlockController;
	private LandscapeContext landscapeContext;
	/**
	 * Refreshes on a full or weather change, or when the moment change touches astronomy; other
	 * deltas are ignored.
	 */
	private LibEventListener<LibEvent> onLandscapeContextChange = e -> {
		LandscapeDelta delta = (LandscapeDelta)((DataEvent) e).value;
		if (delta.allChanged || delta.weatherChanged) {
			reflectModel();
		} else if (delta.momentModelDelta != null && delta.momentModelDelta.astro) {
			reflectModel();
		}
	};

	public ValleySoundController(LandscapeContext lc, DynamicWindModel dynamicWindModel) {
		landscapeContext = lc;
		mySoundContext = new UniversalSoundContext(lc.locationContext, lc);
		// Set before any controller updates, since the sheep controller schedules its timers on
		// this queue.
		mySoundContext.timerQueue = new TimerQueue();

		myWindController = new WindSoundController(mySoundContext, dynamicWindModel);
		myWindController.leavesSupport = false;
		myBirdMultiController = new BirdMultiSoundController1(mySoundContext);
		myCricketController = new CricketSoundController(mySoundContext);

		myClockController = new TownClockSoundController(lc.locationContext, lc);
		myClockController.volumeFactor = 0.1f;

		mySheepFlockController = new SheepFlockSoundController(mySoundContext);
		// A pan of 0.5 places the sheep halfway toward the +1 side of the -1 to 1 range.
		mySheepFlockController.pan = 0.5f;	}

	private void reflectModel() {
		// The context is read first so that each controller sees the current sun, season and
		// weather.
		mySoundContext.readLandscapeContext();

		myWindController.update();
		myBirdMultiController.update();
		myCricketController.update();
		mySheepFlockController.update();
	}

	public void dispose() {
		landscapeContext.changeEvents.remove(onLandscapeContextChange);
		myClockController.dispose();
		myClockController = null;
		myWindController.dispose();
		myWindController = null;
		mySoundContext.dispose();
		mySoundContext = null;
	}

	public void setPlay(boolean b) {
		mySoundContext.setPlay(b);
		// The clock is not registered in the shared context, so it has to be toggled separately.
		myClockController.setPlay(b);
	}

	/**
	 * Without this call no change events are handled and no sound state is ever read.
	 */
	public void start() {
		landscapeContext.changeEvents.add(onLandscapeContextChange);
		reflectModel();
	}
}
