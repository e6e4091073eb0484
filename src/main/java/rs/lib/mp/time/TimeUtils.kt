package rs.lib.mp.time

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Time zone and hour texts, and calendar day counts.
 */
object TimeUtils {
    /**
     * Hours from GMT as "+3", "-5:30", "+0".
     */
    @JvmStatic
    fun formatTimeZone(hours: Float): String {
        val totalMinutes = (abs(hours) * 60f).roundToInt()
        val sign = if (hours < 0) "-" else "+"
        val h = totalMinutes / 60
        val m = totalMinutes % 60
        return if (m == 0) "$sign$h" else sign + h + ":" + TimeFormat.formatTwoDigits(m)
    }

    /**
     * Reads what [formatTimeZone] writes (also a plain number of hours); NaN for null or
     * unreadable text.
     */
    @JvmStatic
    fun parseTimeZone(text: String?): Float {
        if (text.isNullOrBlank()) {
            return Float.NaN
        }
        val s = text.trim()
        val colon = s.indexOf(':')
        if (colon == -1) {
            return s.toFloatOrNull() ?: Float.NaN
        }
        val h = s.substring(0, colon).toIntOrNull() ?: return Float.NaN
        val m = s.substring(colon + 1).toIntOrNull() ?: return Float.NaN
        val negative = s.startsWith("-")
        return (abs(h) + m / 60f) * (if (negative) -1f else 1f)
    }

    /**
     * Hours as "h:mm": 4.5 -> "4:30".
     */
    @JvmStatic
    fun formatHours(hours: Float): String {
        val totalMinutes = (hours * 60f).roundToInt()
        return (totalMinutes / 60).toString() + ":" + TimeFormat.formatTwoDigits(totalMinutes % 60)
    }

    /**
     * Days from January 1 to the first day of [month] (1-based) of [year].
     */
    @JvmStatic
    fun getMonthStartDay(month: Int, year: Int): Int {
        val c = GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.US)
        c.clear()
        c.set(year, month - 1, 1)
        return c.get(Calendar.DAY_OF_YEAR) - 1
    }
}
