package yo.lib.sound;

import app.sound.PooledSound;

/**
 * A looping cricket chorus on warm dry nights from spring to autumn; it grows louder as the sun
 * sinks below the horizon.
 */
public class CricketSoundController {
	private static final float MIN_TEMPERATURE = 10f;
	private static final float MAX_VOLUME = 0.15f;

	private final UniversalSoundContext mySoundContext;
	private final PooledSound myLoop;

	public CricketSoundController(UniversalSoundContext sc) {
		mySoundContext = sc;
		myLoop = new PooledSound(sc.soundManager, "yolib/crickets_loop_1.ogg");
		myLoop.priority = 4;
		sc.add(myLoop);
	}

	public void update() {
		UniversalSoundContext sc = mySoundContext;
		boolean isWarm = Float.isNaN(sc.tem) || sc.tem >= MIN_TEMPERATURE;
		boolean active = !sc.isWinterOrNaked() && isWarm && sc.rainIntensity == null
				&& !Double.isNaN(sc.sunElevation) && sc.sunElevation < 0;
		myLoop.setActive(active);
		if (!active) return;
		// Full volume from 6 degrees below the horizon, e.g. half at -3 degrees.
		float k = (float) Math.min(1, -sc.sunElevation / 6);
		myLoop.setPan(0);
		myLoop.setVolume(MAX_VOLUME * k);
	}
}
