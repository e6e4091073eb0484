/*
 * Each update sets the frog call rate: up to 15 s between calls while the sun is below 5 degrees
 * and isWinterOrNaked is false, otherwise NaN, which stops the calls.
 */
package yo.lib.sound;

/**
 * Frogs croaking in the warm evening and night, from spring to autumn.
 */
public class FrogMultiSoundController extends MultiSoundController {
	private static final float MIN_TEMPERATURE = 10f;

	public FrogMultiSoundController(UniversalSoundContext sc) {
		super(sc);
	}

	@Override
	public void update() {
		UniversalSoundContext sc = mySoundContext;
		float rate = Float.NaN;
		// A NaN (unknown) temperature counts as warm, so frogs can still croak with no weather.
		boolean isWarm = Float.isNaN(sc.tem) || sc.tem >= MIN_TEMPERATURE;
		if (!sc.isWinterOrNaked() && isWarm && !Double.isNaN(sc.sunElevation) && sc.sunElevation < 5) {
			rate = 15;
		}
		setCallRate(rate);
	}

	@Override
	protected void playCall() {
		playRandom("frog-", 1, 6, (float) (0.03 + 0.05 * Math.random()));
	}
}
