package rs.lib.mp.time

/**
 * Fills a date pattern: {0} the weekday name, {1} the month name, {2} the day of the month.
 */
object DateFormatter {
    @JvmStatic
    fun format(weekday: String, month: String, day: String, pattern: String): String =
        pattern.replace("{0}", weekday).replace("{1}", month).replace("{2}", day)
}
