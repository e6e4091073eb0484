/*
 * Drives one looping wind sound whose volume follows the squared speed of a dynamic wind model.
 * The loop is registered with the sound context, so pausing and disposal go through the context.
 * update() makes the loop current and active and sets the base volume factor; after that, each
 * wind-model change rescales the volume through updateVolume().
 */
package yo.lib.sound;

import app.sound.PooledSound;

import rs.lib.mp.strings.MathUtil;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.lib.gl.stage.util.DynamicWindModel;

public class WindSoundController {
	private PooledSound myWindLoop;
	private UniversalSoundContext mySoundContext;
	private PooledSound myCleanWindLoop;
	/**
	 * Stays NaN until the first update(), which keeps updateVolume() from touching myWindLoop
	 * while it is still null.
	 */
	private float myWindVolumeFactor = Float.NaN;
	private DynamicWindModel myWindModel;
	/**
	 * Is leaves support enabled. Enabled by default.
	 */
	public boolean leavesSupport = true;
	private LibEventListener<LibEvent> onWindSpeedChange = e -> updateVolume();

	public WindSoundController(UniversalSoundContext sc, DynamicWindModel windModel) {
		mySoundContext = sc;
		myWindModel = windModel;
		myCleanWindLoop = new PooledSound(sc.soundManager, "yolib/wind_loop_1.ogg");
		myCleanWindLoop.priority = 5;
		sc.add(myCleanWindLoop);

		myWindModel.onChange.add(onWindSpeedChange);
	}

	private void updateVolume() {
		float volume = myWindVolumeFactor;
		if (Float.isNaN(volume)) return;
		PooledSound sound = myWindLoop;
		float speed = myWindModel.getSpeed();
		// Speed squared is mapped from [4, 400] onto [0.08, 1], so a speed of 2 gives 0.08 and a
		// speed of 20 gives 1.
		double interpol = MathUtil.interpolate(Math.abs(speed * speed), 4, 400, 0.08f, 1f);
		float v = (float)(volume * interpol);
		sound.setVolume(v);
	}

	public void dispose() {
		// Only the listener is removed here; the loop itself is released when the sound context is
		// disposed.
		myWindModel.onChange.remove(onWindSpeedChange);
	}

	public void update() {
		UniversalSoundContext sc = mySoundContext;
		boolean isWinterOrNaked = "winter".equals(sc.seasonId) || "naked".equals(sc.seasonId);
		
		PooledSound cleanWindLoop = myCleanWindLoop;
		PooledSound windLoop = myWindLoop;
		
		// Any previously current loop is deactivated before the clean loop replaces it.
		if (windLoop != cleanWindLoop) {
			if (windLoop != null) {
				windLoop.setActive(false);
				
			}
			myWindLoop = cleanWindLoop;
		}
		myWindVolumeFactor = 1;

		boolean isReinterpolationEnabled = !Float.isNaN(myWindVolumeFactor);
		cleanWindLoop.setActive(isReinterpolationEnabled);

		if (isReinterpolationEnabled) {
			updateVolume();
		}
	}
}
