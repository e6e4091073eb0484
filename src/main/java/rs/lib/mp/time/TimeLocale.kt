package rs.lib.mp.time

import java.util.Locale

/**
 * How times are written for the user: a 12- or 24-hour clock.
 */
class TimeLocale(val is12Hour: Boolean) {
    companion object {
        /**
         * The clock of the default [TimeFormatter] pattern.
         */
        @JvmStatic
        fun getCurrent(): TimeLocale = TimeLocale(TimeFormatter.getDefault().is12Hour)

        @JvmStatic
        fun isDevice12Hour(): Boolean = Locale.getDefault().country in setOf("US", "CA", "AU", "IN", "PH", "EG", "SA", "PK", "NZ")
    }
}
