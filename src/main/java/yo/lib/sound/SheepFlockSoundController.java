/*
 * Plays a goat sound at random intervals of up to two minutes while the sun is at or above the
 * horizon, with volume scaled by volumeFactor and a fixed pan. update() acts only when that day
 * state flips: it cancels any pending timer and, when turning on, starts a chain in which each
 * fired timer plays once and schedules the next.
 */
package yo.lib.sound;

import base.core.media.pool.SoundPool;

import rs.lib.mp.time.TimerEvent;

public class SheepFlockSoundController extends MultiSoundController {
	public float volumeFactor = 1;
	/**
	 * Stereo panning. Default is 0 - center.
	 */
	public float pan = 0;
	private TimerEvent myPendingEvent;
	private boolean myIsRunning = false;

	public SheepFlockSoundController(UniversalSoundContext sc) {
		super(sc);
	}

	private void scheduleSound() {
		long dt = (long) (120000 * Math.random());
		myPendingEvent = new TimerEvent(dt) {
			@Override
			public void run(boolean isTimeout) {
				myPendingEvent = null;
				if (isTimeout) return;

				startSound("goat");
				scheduleSound();
			}

		};
		mySoundContext.timerQueue.add(myPendingEvent);
	}

	private void startSound(String name) {
		SoundPool pool = myPool;
		String poolSoundName = "yolib/" + name;
		// Volume is volumeFactor times [0.05, 0.10), e.g. 0.05 to 0.10 at the default factor of 1.
		float volume = (float)(volumeFactor * (0.05f + 0.05f * Math.random()));
		pool.play(poolSoundName, volume, pan, 0);
	}
	
	public void update () {
		double elevation = mySoundContext.sunElevation;
		// A NaN elevation compares false, so it counts as not running.
		boolean isRunning = elevation >= 0;
		if (myIsRunning == isRunning) return;
		
		if (myPendingEvent != null) {
			mySoundContext.timerQueue.remove(myPendingEvent);
		}
		myIsRunning = isRunning;
		if (!isRunning) return;
		
		scheduleSound();	
	}
}
