package app.landscape.region.context

import rs.lib.mp.time.Clock

/**
 * The real time at the landscape's location (the wall clock in the location's time zone), whatever
 * moment the landscape shows.
 */
class LandscapeTimeModel(private val context: LandscapeContext) {
    /**
     * Hour of the day now at the location, with its fraction (14.5 is half past two).
     */
    fun getLocalRealHour(): Float {
        val local = Clock.localNow(context.moment.timeZone)
        return (local % DAY_MS) / HOUR_MS
    }

    private companion object {
        const val DAY_MS = 24 * 3600000L
        const val HOUR_MS = 3600000f
    }
}
