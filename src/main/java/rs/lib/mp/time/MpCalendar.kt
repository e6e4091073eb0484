package rs.lib.mp.time

import java.util.Calendar

/**
 * Calendar of one time zone: set its fields ([Calendar] field numbers) and read the time back.
 */
class MpCalendar(val calendar: Calendar) {
    fun set(field: Int, value: Int) {
        calendar.set(field, value)
    }

    fun get(field: Int): Int = calendar.get(field)

    fun setTimeInMillis(ms: Long) {
        calendar.timeInMillis = ms
    }

    fun toMillis(): Long = calendar.timeInMillis
}
