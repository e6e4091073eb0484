package rs.lib.mp.time;

/**
 * A time span from start to end (ms).
 */
public final class TimeRange {
    public long start;
    public long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public final boolean contains(long time) {
        return time >= this.start && time < this.end;
    }

    /**
     * Whether the hour of day lies in [from, to); a range with from after to wraps over midnight,
     * e.g. 22..6 holds 23 and 5.
     */
    public static boolean contains(float hours, float from, float to) {
        if (from <= to) {
            return hours >= from && hours < to;
        }
        return hours >= from || hours < to;
    }

    @Override
    public String toString() {
        return "start=" + this.start + ", end=" + this.end;
    }
}
