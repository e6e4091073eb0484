package rs.lib.mp.time

/**
 * Writes times of day (local times, fields read as GMT) with the default pattern: "H:mm:ss" or
 * "h:mm:ss" (set by the app for the user's locale), without seconds unless asked, with "AM"/"PM"
 * on a 12-hour clock when asked.
 */
class TimeFormatter private constructor() {
    fun formatTime(time: Long, showSeconds: Boolean, showAmPm: Boolean): String =
        formatTime(TimeLocale.getCurrent(), time, showSeconds, showAmPm, false)

    fun format(time: Long, showSeconds: Boolean, showAmPm: Boolean): String = formatTime(time, showSeconds, showAmPm)

    companion object {
        private val instance = TimeFormatter()

        private var defaultFormat: PatternFormat =
            PatternFormat.of(if (TimeLocale.isDevice12Hour()) "h:mm:ss" else "H:mm:ss")

        @JvmStatic
        fun getInstance(): TimeFormatter = instance

        @JvmStatic
        fun getDefault(): PatternFormat = defaultFormat

        @JvmStatic
        fun setDefault(format: PatternFormat) {
            defaultFormat = format
        }

        /**
         * [padHours] writes hours with two digits.
         */
        @JvmStatic
        fun formatTime(locale: TimeLocale, time: Long, showSeconds: Boolean, showAmPm: Boolean, padHours: Boolean): String {
            val hours = if (locale.is12Hour) (if (padHours) "hh" else "h") else (if (padHours) "HH" else "H")
            var pattern = hours + ":mm"
            if (showSeconds) {
                pattern += ":ss"
            }
            if (locale.is12Hour && showAmPm) {
                pattern += " a"
            }
            return PatternFormat.format(pattern, time)
        }

        /**
         * A duration in seconds, as "1d 2h 3m 4s" with leading zero units left out.
         */
        @JvmStatic
        fun formatDuration(seconds: Long): String = Clock.formatDuration(seconds * 1000L)
    }
}
