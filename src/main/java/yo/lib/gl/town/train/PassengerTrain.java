package yo.lib.gl.town.train;

import app.landscape.LandscapeView;
import rs.lib.mp.strings.RandomUtil;

/**
 * A passenger train: carriages of one colour, and how full it is (0..1), which tells how many
 * people get off at the station.
 */
public class PassengerTrain extends Train {
	private static final int[] CARRIAGE_COLORS = new int[] { 0x517840, 0x3a5a8c, 0x8c3a3a, 0x6a5a3a, 0x2f6f6f };

	/** -1 until randomised or set. */
	public int carriageColor = -1;
	public float passengerDensity = 0.5f;

	public PassengerTrain(LandscapeView landscapeView) {
		super(landscapeView, "passenger");
	}

	/**
	 * Picks a colour unless one was set, and how full the train is.
	 */
	public void randomise() {
		if (this.carriageColor == -1) {
			this.carriageColor = RandomUtil.pick(CARRIAGE_COLORS);
		}
		this.passengerDensity = (float) (0.2 + 0.8 * Math.random());
	}
}
