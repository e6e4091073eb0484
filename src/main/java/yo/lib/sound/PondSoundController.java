/*
 * Plays random pond bird calls (goose, heron or crane) on a self-rescheduling timer while the
 * season is neither winter nor naked and the sun is above the horizon, and also drives frog and
 * duck controllers on each update. update() turns the sun elevation into a maximum delay. Only
 * when that value changes does it cancel the pending timer and start a new chain, in which each
 * fired timer plays one sound and schedules the next.
 */
package yo.lib.sound;

import app.text.MemoryFormatter;
import base.core.media.pool.SoundPool;

import rs.lib.mp.strings.MathUtil;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.TimerEvent;

public class PondSoundController extends MultiSoundController {
	private SoundPool mySoundPool;
	private FrogMultiSoundController myFrogController;
	private DuckMultiSoundController myDuckController;
	private float myDelayFactor = Float.NaN;
	private TimerEvent myPendingEvent;

	public PondSoundController(UniversalSoundContext sc) {
		super(sc);
		mySoundPool = new SoundPool(sc.soundManager);
		mySoundContext.add(mySoundPool);

		myFrogController = new FrogMultiSoundController(sc);
		myDuckController = new DuckMultiSoundController(sc);
	}

	private void scheduleSound () {
		// The delay is uniform over [0, myDelayFactor seconds) and given in milliseconds, so a
		// factor of 500 gives a dt of up to 500000 ms.
		long dt = (long)(myDelayFactor * 1000*Math.random());
		float q = (float)Math.random();
		String name;

		if (q < 0.3) {
			name = "goose-" + MemoryFormatter.INSTANCE.format(RandomUtil.randomInt(1, 3));
		} else if (q < 0.6) {
			name = "heron-" + MemoryFormatter.INSTANCE.format(RandomUtil.randomInt(1, 3));
		} else if (q < 1) {
			name = "crane";
		} else {
			name = null;
		}
		final String soundName ="yolib/" + name;

		myPendingEvent = new TimerEvent(dt) {
			@Override
			public void run(boolean isTimeout) {
				myPendingEvent = null;
				// A timeout run only clears the pending event and ends the chain, without playing
				// or rescheduling.
				if (isTimeout) return;

				float pan = RandomUtil.randomFloat(-1, 1);
				// Volume falls in [0.04, 0.24), and pan anywhere from -1 to 1.
				float volume = (float)(4*(0.01+0.05*Math.random()));
				myPool.play(soundName, volume, pan, 0);

				scheduleSound();
			}
		};
		mySoundContext.timerQueue.add(myPendingEvent);

	}

	public void update () {
		myFrogController.update();
		myDuckController.update();

		double factor = Float.NaN;
		UniversalSoundContext sc = mySoundContext;
		if (	!sc.isWinterOrNaked() &&
				!Double.isNaN(sc.sunElevation) &&
				sc.sunElevation > 0
			) {
			// Maximum delay between sounds in seconds, shorter when the sun is higher
			factor = 50 * MathUtil.interpolate((float)sc.sunElevation, 0, 8, 10, 1);
		}

		// NaN never equals NaN, so while sounds are off this check does not return early; the
		// steps below then leave nothing scheduled.
		if (myDelayFactor == factor) return;

		myDelayFactor = (float)factor;
		if (myPendingEvent != null) {
			mySoundContext.timerQueue.remove(myPendingEvent);
		}
		if (!Float.isNaN(myDelayFactor)) {
			scheduleSound();
		}
	}
}
