/*
 * Holds one shared instance with fixed timestamps that Clock.createDate computes once when the
 * class loads. The getters only return those precomputed long values, so every caller reads the
 * same numbers.
 */
package app.calendar;

import rs.lib.mp.time.Clock;

public final class KeyDates {
    /**
     * The only instance; the private constructor keeps callers from making more.
     */
    public static final KeyDates INSTANCE = new KeyDates();
    private static final long dec12Date = Clock.createDate(2009, 12, 12, 0, 0, 0, 56, null);
    private static final long dec26Date = Clock.createDate(2009, 12, 26, 0, 0, 0, 56, null);
    private static final long dec29Date = Clock.createDate(2009, 12, 29, 0, 0, 0, 56, null);
    private static final long jan10Date = Clock.createDate(2010, 1, 10, 0, 0, 0, 56, null);
    private static final long jan15Date = Clock.createDate(2010, 1, 15, 0, 0, 0, 56, null);
    private static long juneDate = Clock.createDate(2009, 6, 1, 0, 0, 0, 56, null);

    private KeyDates() {
    }

    public final long getJuneDate() {
        return juneDate;
    }

    public final long getDec12Date() {
        return dec12Date;
    }

    public final long getJan15Date() {
        return jan15Date;
    }

    public final long getJan10Date() {
        return jan10Date;
    }
}
