/*
 * Holds four weather slots with matching timestamps and an optional error, plus static helpers
 * that classify precipitation and map a time to a part of the day.
 */
package yo.notification.rain;

import app.weather.Weather;
import app.weather.forecast.PrecipitationData;

import rs.lib.mp.RsError;
import rs.lib.mp.time.Clock;

class ForecastSlots {
	public Weather[] slots = new Weather[4];
	public long[] times = new long[4];
	public RsError error;
	
	public Weather getLastSlot() {
		return slots[3];
	}
	
	public void setFirstSlot(Weather weather) {
		slots[0] = weather;
	}
	
	public Weather getFirstSlot() {
		return slots[0];
	}

	/**
	 * Only the timestamps are zeroed; the weather objects in slots keep their values.
	 */
	public void resetTimes() {
		times = new long[4];
	}

	/**
	 * Returns 1 for rain or hail, 2 for snow, 3 for a thunderstorm, otherwise -1.
	 */
	public static int getPrecipitationType(Weather weather) {
		PrecipitationData precipitation = weather.sky.precipitation;
		int type = precipitation.isRain() || precipitation.isHail() ? 1 : precipitation.isSnow() ? 2 : -1;
		// A thunderstorm takes precedence over the precipitation type
		return weather.sky.thunderstorm.isPresent() ? 3 : type;
	}

	/**
	 * Maps the clock hour to a period: 5–11 gives 0, 12–16 gives 1, 17–21 gives 2, and every other
	 * hour gives 3, which spans midnight, so both hour 23 and hour 4 give 3.
	 */
	public static int getDayPeriod(long t) {
		int hour = Clock.getHour(t);
		if (hour >= 5 && hour < 12) return 0;
		if (hour >= 12 && hour < 17) return 1;
		if (hour >= 17 && hour < 22) return 2;
		return 3;
	}
}
