package rs.lib.mp.time

/**
 * A point of a [Timeline] day schedule.
 */
class TimeMark(hours: Float, label: String) : SchedulePoint(hours, label)
