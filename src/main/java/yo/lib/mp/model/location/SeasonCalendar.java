/*
 * Gives, for a given year, the time in milliseconds of one of two fixed dates, taken from a table
 * holding one pair of month/day dates per year. getSeasonTime picks the pair by the year's offset
 * from the table's first year. Any year outside the table gets the same fallback date.
 */
package yo.lib.mp.model.location;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.time.MpCalendar;
import rs.lib.mp.time.Clock;

public final class SeasonCalendar {
	public static final SeasonCalendar INSTANCE = new SeasonCalendar();
	/**
	 * Twenty-one entries, so the table covers the years 2018 to 2038 at index year minus 2018.
	 */
	private static final SeasonRange[] seasonRanges;

	static {
		// One entry per year, starting with 2018
		SeasonRange[] rangeArr = new SeasonRange[21];
		// MonthDay takes a one-based month and then the day, so (4, 1) is April 1.
		rangeArr[0] = new SeasonRange(new MonthDay(4, 1), new MonthDay(4, 8));
		rangeArr[1] = new SeasonRange(new MonthDay(4, 21), new MonthDay(4, 28));
		rangeArr[2] = new SeasonRange(new MonthDay(4, 12), new MonthDay(4, 19));
		rangeArr[3] = new SeasonRange(new MonthDay(4, 4), new MonthDay(5, 2));
		rangeArr[4] = new SeasonRange(new MonthDay(4, 17), new MonthDay(4, 24));
		rangeArr[5] = new SeasonRange(new MonthDay(4, 9), new MonthDay(4, 16));
		rangeArr[6] = new SeasonRange(new MonthDay(3, 31), new MonthDay(5, 5));
		// West and east can be the same date, and for such a year start makes no difference.
		rangeArr[7] = new SeasonRange(new MonthDay(4, 20), new MonthDay(4, 20));
		rangeArr[8] = new SeasonRange(new MonthDay(4, 5), new MonthDay(4, 12));
		rangeArr[9] = new SeasonRange(new MonthDay(3, 28), new MonthDay(5, 2));
		rangeArr[10] = new SeasonRange(new MonthDay(4, 16), new MonthDay(4, 16));
		rangeArr[11] = new SeasonRange(new MonthDay(4, 1), new MonthDay(4, 8));
		rangeArr[12] = new SeasonRange(new MonthDay(4, 21), new MonthDay(4, 28));
		rangeArr[13] = new SeasonRange(new MonthDay(4, 13), new MonthDay(4, 13));
		rangeArr[14] = new SeasonRange(new MonthDay(3, 28), new MonthDay(5, 2));
		rangeArr[15] = new SeasonRange(new MonthDay(4, 17), new MonthDay(4, 24));
		rangeArr[16] = new SeasonRange(new MonthDay(4, 9), new MonthDay(4, 9));
		rangeArr[17] = new SeasonRange(new MonthDay(3, 25), new MonthDay(4, 29));
		rangeArr[18] = new SeasonRange(new MonthDay(4, 13), new MonthDay(4, 20));
		rangeArr[19] = new SeasonRange(new MonthDay(4, 5), new MonthDay(4, 5));
		rangeArr[20] = new SeasonRange(new MonthDay(4, 25), new MonthDay(4, 25));
		seasonRanges = rangeArr;
	}

	private SeasonCalendar() {
	}

	/**
	 * Returns the west date when start is true, else the east date, in the given year's
	 * calendar. For example, year 2020 gives index 2, so April 12 or April 19.
	 */
	public final long getSeasonTime(int year, boolean start) {
		MpCalendar c = PlatformKt.createUtcCalendar();
		// Clearing drops every field before the year is set, so no time of day carries over and
		// the result falls at the start of the chosen date.
		c.getCalendar().clear();
		c.set(1, year);
		MpCalendar calendar = PlatformKt.createUtcCalendar();
		calendar.getCalendar().clear();
		calendar.setTimeInMillis(Clock.getTimeMillis());
		// For example, 2021 gives index 3, whose pair is April 4 and May 2.
		int i = year - 2018;
		// Check bounds before accessing the array
		if (i >= 0 && i <= seasonRanges.length - 1) {
			SeasonRange dates = seasonRanges[i];
			MonthDay point = start ? dates.getWest() : dates.getEast();
			// The calendar month is zero-based, hence the minus one: April, stored as 4, is set as
			// 3.
			c.set(2, point.getMonth() - 1);
			c.set(5, point.getDay());
			return c.toMillis();
		}
		// Year outside the table, fall back to a fixed date
		c.set(2, 3);
		// With the same zero-based month, the 3 set just above and the 16 here give April 16;
		// years such as 2017 or 2039 land here.
		c.set(5, 16);
		return c.toMillis();
	}

	private static final class SeasonRange {
		private final MonthDay east;
		private final MonthDay west;

		/**
		 * The constructor takes the west date first, although the fields declare east first.
		 */
		public SeasonRange(MonthDay west, MonthDay east) {
			this.west = west;
			this.east = east;
		}

		public final MonthDay getEast() {
			return this.east;
		}

		public final MonthDay getWest() {
			return this.west;
		}
	}

	private static final class MonthDay {
		private final int day;
		private final int month;

		public MonthDay(int month, int day) {
			this.month = month;
			this.day = day;
		}

		public final int getDay() {
			return this.day;
		}

		public final int getMonth() {
			return this.month;
		}
	}
}
