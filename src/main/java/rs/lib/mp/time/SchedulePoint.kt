package rs.lib.mp.time

/**
 * A point of a day schedule: from [hours] (hour of the day, with the fraction) on, [label] holds.
 */
open class SchedulePoint(@JvmField val hours: Float, @JvmField val label: String)
