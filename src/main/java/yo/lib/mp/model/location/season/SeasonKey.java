/*
 * Pairs a season id with a time in milliseconds, and the copy constructor duplicates both fields.
 * toString puts "MM.DD:" before the id, as in "03.05:spring", adding one to Clock's month to form
 * MM. The date part is left out when the time is zero.
 */
package yo.lib.mp.model.location.season;

import rs.lib.mp.time.Clock;
import rs.lib.mp.time.TimeFormat;

public final class SeasonKey {
	private long timeMs;
	private String seasonId;

	public SeasonKey(long timeMs, String seasonId) {
		this.timeMs = timeMs;
		this.seasonId = seasonId;
	}

	public SeasonKey(SeasonKey item) {
		this.timeMs = item.timeMs;
		this.seasonId = item.seasonId;
	}

	private final String formatDate(long timeMs) {
		return TimeFormat.formatTwoDigits(Clock.getMonth(timeMs) + 1) + "." + TimeFormat.formatTwoDigits(Clock.getDay(timeMs));
	}

	public final long getTimeMs() {
		return this.timeMs;
	}

	public final String getSeasonId() {
		return this.seasonId;
	}

	@Override
	public String toString() {
		return (this.timeMs != 0L ? formatDate(this.timeMs) + ":" : "") + this.seasonId;
	}
}
