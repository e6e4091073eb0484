package yo.lib.sound.americana;

import app.sound.PooledSound;

import yo.lib.sound.UniversalSoundContext;

/**
 * The quiet looping street ambience of the americana landscape, started with the controller and
 * stopped by dispose.
 */
public class AmericanaAmbientSoundController {
	private static final float VOLUME = 0.1f;
	private PooledSound myLoop;

	public AmericanaAmbientSoundController(UniversalSoundContext sc) {
		myLoop = new PooledSound(sc.soundManager, "yolib/americana_ambient_loop_1.ogg");
		myLoop.priority = 5;
		sc.add(myLoop);
		myLoop.setPan(0);
		myLoop.setVolume(VOLUME);
		myLoop.setActive(true);
	}

	public void dispose() {
		myLoop.setActive(false);
		myLoop = null;
	}
}
