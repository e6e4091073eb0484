package rs.lib.mp.i18n

import rs.lib.mp.locale.ErrorStrings
import java.text.DateFormatSymbols
import java.util.Locale

/**
 * Weekday and month names in the current locale of [ErrorStrings]; weekdays start with Sunday and
 * months with January.
 */
object DateNames {
    private fun symbols(): DateFormatSymbols {
        val id = ErrorStrings.getLocale()
        val i = id.indexOf('_')
        val locale = if (i == -1) Locale(id) else Locale(id.substring(0, i), id.substring(i + 1).uppercase(Locale.ROOT))
        return DateFormatSymbols.getInstance(locale)
    }

    @JvmStatic
    fun getWeekdayNames(): List<String> = symbols().weekdays.drop(1)

    @JvmStatic
    fun getShortWeekdayNames(): List<String> = symbols().shortWeekdays.drop(1)

    @JvmStatic
    fun getMonthNames(): List<String> = symbols().months.take(12)

    @JvmStatic
    fun weekdayNames(): List<String> = getWeekdayNames()

    @JvmStatic
    fun monthNames(): List<String> = getMonthNames()
}
