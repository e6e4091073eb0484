package yo.lib.sound;

/**
 * Village dogs barking far away in every season: now and then by day, rarely at night.
 */
public class DogMultiSoundController extends MultiSoundController {
	public DogMultiSoundController(UniversalSoundContext sc) {
		super(sc);
	}

	@Override
	public void update() {
		UniversalSoundContext sc = mySoundContext;
		float rate = Float.NaN;
		if (!Double.isNaN(sc.sunElevation)) {
			rate = sc.sunElevation > 0 ? 60 : 180;
		}
		setCallRate(rate);
	}

	@Override
	protected void playCall() {
		playRandom("dog-", 1, 10, (float) (0.02 + 0.04 * Math.random()));
	}
}
