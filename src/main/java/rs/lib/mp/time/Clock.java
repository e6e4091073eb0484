package rs.lib.mp.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.mp.PlatformKt;

/**
 * Time helpers. Times are epoch milliseconds; a "local" time is a GMT time shifted by a time zone
 * offset in hours, and its calendar fields are read as if it were GMT. 0 stands for a missing
 * time. now() is the device clock unless a time was fixed with setTime() (screenshots, tests).
 */
public final class Clock {
    public static final long HOUR_MS = 3600000L;
    public static final long DAY_MS = 86400000L;
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    /**
     * Fixed current time, 0 when the device clock is used.
     */
    private static long fixedTime;

    private Clock() {
    }

    private static Calendar calendar(long ms) {
        GregorianCalendar c = new GregorianCalendar(GMT, Locale.US);
        c.setTimeInMillis(ms);
        return c;
    }

    private static SimpleDateFormat formatter(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(GMT);
        return f;
    }

    private static long hoursToMs(float hours) {
        return Math.round(hours * (double) HOUR_MS);
    }

    // -- now

    public static long now() {
        return fixedTime != 0 ? fixedTime : PlatformKt.getTimeMillis();
    }

    public static long currentTimeMs() {
        return now();
    }

    public static long currentTimeMillis() {
        return now();
    }

    public static long getCurrentTimeMs() {
        return now();
    }

    public static long getTimeMillis() {
        return now();
    }

    public static long getTimeMs() {
        return now();
    }

    public static long getGmt() {
        return now();
    }

    public static long getGmtNow() {
        return now();
    }

    /**
     * Fixes the current time (GMT ms); 0 goes back to the device clock.
     */
    public static void setTime(long gmt) {
        fixedTime = gmt;
    }

    /**
     * Applies the host's clock settings: a fixed time when one is set (0 leaves the clock as it is).
     */
    public static void setTimeSettings(TimeSettings settings) {
        if (settings.fixedTime != 0) {
            setTime(settings.fixedTime);
        }
    }

    /**
     * Fixes the current time given as a device-local time.
     */
    public static void setCurrentTime(long localTime) {
        fixedTime = localTime == 0 ? 0 : localTime - TimeZone.getDefault().getOffset(localTime);
    }

    /**
     * Device-local time now.
     */
    public static long localNow() {
        long now = now();
        return now + TimeZone.getDefault().getOffset(now);
    }

    public static long getLocalTimeMs() {
        return localNow();
    }

    /**
     * Local time now at a zone [timeOffset] hours from GMT.
     */
    public static long localNow(float timeOffset) {
        return now() + hoursToMs(timeOffset);
    }

    public static long getLocalNow(float timeOffset) {
        return localNow(timeOffset);
    }

    public static long getLocalTime(float timeOffset) {
        return localNow(timeOffset);
    }

    public static long getOffset(float timeOffset) {
        return localNow(timeOffset);
    }

    /**
     * Device-local time of a GMT time.
     */
    public static long localTime(long gmt) {
        return gmt + TimeZone.getDefault().getOffset(gmt);
    }

    // -- unset

    public static boolean isNaN(long time) {
        return time == 0;
    }

    public static boolean isUndefined(long time) {
        return time == 0;
    }

    public static boolean isUnset(long time) {
        return time == 0;
    }

    public static boolean isMissing(long time) {
        return time == 0;
    }

    public static boolean isInvalid(long time) {
        return time == 0;
    }

    // -- zones

    public static long localToGmt(long local, float timeOffset) {
        return local - hoursToMs(timeOffset);
    }

    public static long gmtToLocal(long gmt, float timeOffset) {
        return gmt + hoursToMs(timeOffset);
    }

    public static long addOffset(long time, float timeOffset) {
        return time + hoursToMs(timeOffset);
    }

    public static long applyOffset(long time, float timeOffset) {
        return time + hoursToMs(timeOffset);
    }

    public static long shiftToZone(long time, float timeOffset) {
        return time + hoursToMs(timeOffset);
    }

    public static long removeOffset(long time, float timeOffset) {
        return time - hoursToMs(timeOffset);
    }

    public static float getTimeZoneOffset(float timeOffset) {
        return timeOffset;
    }

    /**
     * Hours to milliseconds.
     */
    public static long toMillis(float hours) {
        return hoursToMs(hours);
    }

    public static long floatToMillis(float hours) {
        return hoursToMs(hours);
    }

    // -- creation (month is 1-based)

    public static long create(int year, int month, int day, int hours, int minutes, int seconds) {
        GregorianCalendar c = new GregorianCalendar(GMT, Locale.US);
        c.clear();
        c.set(year, month - 1, day, hours, minutes, seconds);
        return c.getTimeInMillis();
    }

    public static long createTime(int year, int month, int day, int hours, int minutes, int seconds) {
        return create(year, month, day, hours, minutes, seconds);
    }

    public static long createDate(int year, int month, int day, int hours, int minutes, int seconds) {
        return create(year, month, day, hours, minutes, seconds);
    }

    /**
     * Kotlin default-argument form: bits 8, 16 and 32 of mask leave hours, minutes and seconds 0.
     */
    public static long createDate(int year, int month, int day, int hours, int minutes, int seconds, int mask, Object marker) {
        if ((mask & 8) != 0) {
            hours = 0;
        }
        if ((mask & 16) != 0) {
            minutes = 0;
        }
        if ((mask & 32) != 0) {
            seconds = 0;
        }
        return create(year, month, day, hours, minutes, seconds);
    }

    public static long toMillis(int year, int month, int day) {
        return create(year, month, day, 0, 0, 0);
    }

    // -- fields

    public static int getYear(long time) {
        return calendar(time).get(Calendar.YEAR);
    }

    /**
     * Zero-based month, as java.util.Calendar.
     */
    public static int getMonth(long time) {
        return calendar(time).get(Calendar.MONTH);
    }

    public static int getDayOfMonth(long time) {
        return calendar(time).get(Calendar.DAY_OF_MONTH);
    }

    public static int getDate(long time) {
        return getDayOfMonth(time);
    }

    public static int getDay(long time) {
        return getDayOfMonth(time);
    }

    /**
     * 1 = Sunday ... 7 = Saturday, as java.util.Calendar.
     */
    public static int getDayOfWeek(long time) {
        return calendar(time).get(Calendar.DAY_OF_WEEK);
    }

    public static int getWeekday(long time) {
        return getDayOfWeek(time);
    }

    public static int getDayOfYear(long time) {
        return calendar(time).get(Calendar.DAY_OF_YEAR);
    }

    public static int getHours(long time) {
        return calendar(time).get(Calendar.HOUR_OF_DAY);
    }

    public static int getHour(long time) {
        return getHours(time);
    }

    public static int getMinutes(long time) {
        return calendar(time).get(Calendar.MINUTE);
    }

    /**
     * Hours since the start of the day, with the fraction.
     */
    public static float timeToHours(long time) {
        return (float) (time - startOfDay(time)) / HOUR_MS;
    }

    public static long toMinutes(long time) {
        return Math.floorDiv(time, 60000L);
    }

    // -- days

    public static long startOfDay(long time) {
        return Math.floorDiv(time, DAY_MS) * DAY_MS;
    }

    public static long getDayStart(long time) {
        return startOfDay(time);
    }

    /**
     * Start of today at a zone [timeOffset] hours from GMT, as a local time.
     */
    public static long getStartOfDay(float timeOffset) {
        return startOfDay(localNow(timeOffset));
    }

    public static long startOfMinute(long time) {
        return Math.floorDiv(time, 60000L) * 60000L;
    }

    public static long toEpochDay(long time) {
        return Math.floorDiv(time, DAY_MS);
    }

    public static long toDayIndex(long time) {
        return toEpochDay(time);
    }

    public static long getDayNumber(long time) {
        return toEpochDay(time);
    }

    /**
     * The day of [day] at [hours] hours.
     */
    public static long atHour(long day, float hours) {
        return startOfDay(day) + hoursToMs(hours);
    }

    public static long atHours(long day, float hours) {
        return atHour(day, hours);
    }

    public static long atAngle(long day, float hours) {
        return atHour(day, hours);
    }

    public static boolean isToday(long time) {
        return toEpochDay(time) == toEpochDay(now());
    }

    /**
     * Whole days from b to a (a - b).
     */
    public static long deltaDays(long a, long b) {
        return toEpochDay(a) - toEpochDay(b);
    }

    public static long dayDiff(long a, long b) {
        return deltaDays(a, b);
    }

    public static long daysBetween(long a, long b) {
        return Math.abs(deltaDays(a, b));
    }

    /**
     * Whole days from now to target.
     */
    public static long daysUntil(long target, long now) {
        return deltaDays(target, now);
    }

    public static long diff(long a, long b) {
        return a - b;
    }

    public static int compareByDay(long a, long b) {
        return Long.compare(toEpochDay(a), toEpochDay(b));
    }

    public static int compareDays(long a, long b) {
        return compareByDay(a, b);
    }

    /**
     * Compares two times; without [withYear] only the time within the year counts (month, day,
     * time of day).
     */
    public static int compare(long a, long b, boolean withYear) {
        if (withYear) {
            return Long.compare(a, b);
        }
        Calendar ca = calendar(a);
        Calendar cb = calendar(b);
        cb.set(Calendar.YEAR, ca.get(Calendar.YEAR));
        return Long.compare(ca.getTimeInMillis(), cb.getTimeInMillis());
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a time from a day and a time of day.
     */
    public static final class Builder {
        private long time;
        private int hours = -1;
        private int minutes;

        public Builder setTime(long time) {
            this.time = time;
            return this;
        }

        /**
         * Moves the time to hours:minutes of its day.
         */
        public Builder setTimeOfDay(int hours, int minutes) {
            this.hours = hours;
            this.minutes = minutes;
            return this;
        }

        public long build() {
            if (hours < 0) {
                return time;
            }
            return startOfDay(time) + hours * HOUR_MS + minutes * 60000L;
        }
    }

    // -- text

    /**
     * ISO 8601 GMT: 2020-01-31T13:45:00Z; "" for a missing time.
     */
    public static String formatTime(long time) {
        if (time == 0) {
            return "";
        }
        return formatter("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(time));
    }

    public static String formatGmt(long time) {
        return formatTime(time);
    }

    public static String formatTimestamp(long time) {
        return formatTime(time);
    }

    public static String format(long time) {
        return formatTime(time);
    }

    /**
     * A local time without the zone mark: 2020-01-31T13:45:00.
     */
    public static String formatLocalTime(long time) {
        if (time == 0) {
            return "";
        }
        return formatter("yyyy-MM-dd'T'HH:mm:ss").format(new Date(time));
    }

    public static String formatDate(long time) {
        return formatter("yyyy-MM-dd").format(new Date(time));
    }

    public static String formatDateTime(long time) {
        return formatter("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /**
     * Duration as "1d 2h 3m 4s", leading zero units left out.
     */
    public static String formatDuration(long ms) {
        StringBuilder sb = new StringBuilder();
        if (ms < 0) {
            sb.append('-');
            ms = -ms;
        }
        long s = ms / 1000;
        long d = s / 86400;
        long h = s / 3600 % 24;
        long m = s / 60 % 60;
        s = s % 60;
        if (d > 0) {
            sb.append(d).append("d ");
        }
        if (d > 0 || h > 0) {
            sb.append(h).append("h ");
        }
        if (d > 0 || h > 0 || m > 0) {
            sb.append(m).append("m ");
        }
        sb.append(s).append('s');
        return sb.toString();
    }

    private static final String[] PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd"
    };

    /**
     * Reads an ISO 8601 date or time ("Z" or an offset, seconds and millis optional; without a zone
     * the text is read as GMT). null, "" or unreadable text give 0.
     */
    public static long parseTime(String text) {
        if (text == null) {
            return 0;
        }
        String s = text.trim();
        if (s.isEmpty()) {
            return 0;
        }
        if (s.endsWith("z")) {
            s = s.substring(0, s.length() - 1) + "Z";
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat f = formatter(pattern);
            f.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d.getTime();
            }
        }
        return 0;
    }

    public static long parseGmt(String text) {
        return parseTime(text);
    }

    public static long parseTimestamp(String text) {
        return parseTime(text);
    }

    public static long parseLocalTime(String text) {
        return parseTime(text);
    }

    public static long parseDate(String text) {
        return parseTime(text);
    }
}
