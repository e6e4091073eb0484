package yo.lib.sound;

import java.util.Locale;

import base.core.media.pool.SoundPool;

import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.TimerEvent;

/**
 * Base of the controllers that play short random calls (birds, dogs, ducks...) from one sound
 * pool. A subclass decides in update() how often calls come (setCallRate) and which call is
 * played (playCall); calls then follow each other after random delays of 0 to the rate, in
 * seconds, until the rate becomes NaN.
 */
public class MultiSoundController {
	protected UniversalSoundContext mySoundContext;
	protected SoundPool myPool;
	private float myCallRate = Float.NaN;
	private TimerEvent myCallEvent;

	public MultiSoundController(UniversalSoundContext sc) {
		mySoundContext = sc;
		myPool = new SoundPool(sc.soundManager);
		sc.add(myPool);
	}

	public void update() {
	}

	public void dispose() {
		setCallRate(Float.NaN);
		mySoundContext.remove(myPool);
		myPool.dispose();
	}

	/**
	 * Longest delay between two calls, seconds; NaN stops the calls. A changed rate drops the
	 * pending call and schedules a new one.
	 */
	protected final void setCallRate(float seconds) {
		// NaN never equals itself, so a NaN rate is always re-applied; that only clears the chain.
		if (myCallRate == seconds) return;
		myCallRate = seconds;
		if (myCallEvent != null) {
			mySoundContext.timerQueue.remove(myCallEvent);
			myCallEvent = null;
		}
		if (!Float.isNaN(seconds)) scheduleCall();
	}

	private void scheduleCall() {
		long delay = (long) (1000 * myCallRate * Math.random());
		myCallEvent = new TimerEvent(delay) {
			@Override
			public void run(boolean timeIsChanged) {
				myCallEvent = null;
				// After a time jump the call is dropped and the chain ends until the next update.
				if (timeIsChanged) {
					myCallRate = Float.NaN;
					return;
				}
				playCall();
				scheduleCall();
			}
		};
		mySoundContext.timerQueue.add(myCallEvent);
	}

	/**
	 * Plays one call; the default does nothing.
	 */
	protected void playCall() {
	}

	/**
	 * Plays "yolib/" + prefix + a random two-digit number from min to max inclusive, panned at
	 * random.
	 */
	protected final void playRandom(String prefix, int min, int max, float volume) {
		int id = RandomUtil.randomInt(min, max);
		String name = "yolib/" + prefix + String.format(Locale.US, "%02d", id);
		myPool.play(name, volume, RandomUtil.randomFloat(-1f, 1f), 0);
	}
}
