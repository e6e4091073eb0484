package yo.lib.sound;

/**
 * Ducks on the pond, quacking by day while the water is open (not in winter).
 */
public class DuckMultiSoundController extends MultiSoundController {
	public DuckMultiSoundController(UniversalSoundContext sc) {
		super(sc);
	}

	@Override
	public void update() {
		UniversalSoundContext sc = mySoundContext;
		float rate = Float.NaN;
		if (!"winter".equals(sc.seasonId) && !Double.isNaN(sc.sunElevation) && sc.sunElevation > 0) {
			rate = 40;
		}
		setCallRate(rate);
	}

	@Override
	protected void playCall() {
		playRandom("duck-", 1, 8, (float) (0.04 + 0.06 * Math.random()));
	}
}
