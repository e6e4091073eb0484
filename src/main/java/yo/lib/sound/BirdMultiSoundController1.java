package yo.lib.sound;

/**
 * Songbirds: they sing by day from spring to autumn, most eagerly in the rising morning, and keep
 * quiet in rain, in winter and before dawn.
 */
public class BirdMultiSoundController1 extends MultiSoundController {
	public BirdMultiSoundController1(UniversalSoundContext sc) {
		super(sc);
	}

	@Override
	public void update() {
		UniversalSoundContext sc = mySoundContext;
		float rate = Float.NaN;
		if (!sc.isWinterOrNaked() && sc.rainIntensity == null
				&& !Double.isNaN(sc.sunElevation) && sc.sunElevation > -3) {
			// Morning chorus: a call every 0 to 8 s while the sun rises, 0 to 25 s later on.
			rate = sc.isSunRising && sc.sunElevation < 20 ? 8 : 25;
		}
		setCallRate(rate);
	}

	@Override
	protected void playCall() {
		playRandom("bird-", 1, 12, (float) (0.05 + 0.1 * Math.random()));
	}
}
