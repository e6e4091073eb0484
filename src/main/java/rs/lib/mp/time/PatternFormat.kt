package rs.lib.mp.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A date/time pattern (java.text.SimpleDateFormat letters) that formats times read as GMT.
 */
class PatternFormat private constructor(val pattern: String) {
    /**
     * True for a 12-hour clock pattern ("h").
     */
    val is12Hour: Boolean
        get() = pattern.contains('h')

    fun format(time: Long): String = format(pattern, time)

    companion object {
        @JvmStatic
        fun of(pattern: String): PatternFormat = PatternFormat(pattern)

        @JvmStatic
        fun format(pattern: String, time: Long): String {
            val f = SimpleDateFormat(pattern, Locale.US)
            f.timeZone = TimeZone.getTimeZone("GMT")
            return f.format(Date(time))
        }
    }
}
