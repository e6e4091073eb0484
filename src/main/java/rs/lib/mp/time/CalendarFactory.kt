package rs.lib.mp.time

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Calendars for local times, whose fields are read as GMT.
 */
object CalendarFactory {
    @JvmStatic
    fun create(): Calendar = GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.US)
}
