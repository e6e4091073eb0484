package yo.lib.gl.town.street;

import app.landscape.region.context.LandscapeContext;

/**
 * How busy the streets are by the local time of day: full in the day, thinning in the evening,
 * nearly empty late at night, coming back in the morning.
 */
public class MenDensityController {
	private final LandscapeContext context;

	public MenDensityController(LandscapeContext context) {
		this.context = context;
	}

	/**
	 * Share of the daytime crowd, 0.05..1.
	 */
	public float getDensity() {
		long day = 24L * 3600000L;
		long local = this.context.getMoment().getLocalTime() % day;
		if (local < 0) {
			local += day;
		}
		return densityAt(local / 3600000f);
	}

	public static float densityAt(float hour) {
		if (Float.isNaN(hour)) {
			return 1f;
		}
		if (hour < 5f) {
			return 0.05f;
		}
		if (hour < 8f) {
			// morning: from 0.05 at 5 to 1 at 8
			return 0.05f + 0.95f * (hour - 5f) / 3f;
		}
		if (hour < 20f) {
			return 1f;
		}
		if (hour < 24f) {
			// evening: from 1 at 20 to 0.05 at midnight
			return 1f - 0.95f * (hour - 20f) / 4f;
		}
		return 0.05f;
	}
}
