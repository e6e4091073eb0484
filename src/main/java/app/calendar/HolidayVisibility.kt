/*
 * Decides from the landscape context's moment, day flag, season and location whether snowmen and
 * garlands show, and reports each flip through its own event flow. The constructor subscribes to
 * context changes and computes once. After that, a delta with all or day changed recomputes both
 * flags, until dispose detaches the listener.
 */
package app.calendar

import app.landscape.region.context.LandscapeContext
import app.landscape.region.context.LandscapeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.time.Clock

class HolidayVisibility(private val context: LandscapeContext) {
    var isSnowmanVisible: Boolean = false
        private set
    var isGarlandsVisible: Boolean = false
        private set
    @JvmField
    var snowmanVisibilityEvents: EventFlow<Any> = EventFlow<Any>()

    @JvmField
    var garlandsVisibilityEvents: EventFlow<Any> = EventFlow<Any>()
    private val contextListener: LibEventListener<DeltaEvent> = object : LibEventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            val delta = (e as DeltaEvent).delta as LandscapeDelta
            if ((delta.allChanged) || delta.dayChanged) {
                this@HolidayVisibility.updateVisibility()
            }
        }
    }

    init {
        context.changeEvents.add(this.contextListener)

        this.updateVisibility()
    }

    fun dispose() {
        context.changeEvents.remove(this.contextListener)
    }

    fun updateVisibility() {
        // With no location info nothing is recomputed, so both flags keep their previous values,
        // which are false on the first run.
        if (context.location.info == null) return

        val isDay = context.isDayEnabled2

        val dayMoment = context.moment
        val now = dayMoment.getTime()
        var jan10Date = KeyDates.INSTANCE.jan10Date

        val serverInfo = context.location.info
            ?: throw IllegalStateException("Required value was null.")
        // Capital cities use the jan15 key date as the garland end bound instead of jan10.
        if (serverInfo.isCapitalCity) {
            jan10Date = KeyDates.INSTANCE.jan15Date
        }

        val dec12 = Clock.compare(now, KeyDates.INSTANCE.dec12Date, false) >= 0
        val jan10 = Clock.compare(now, jan10Date, false) <= 0
        val endJune = Clock.compare(now, KeyDates.INSTANCE.juneDate, false) <= 0

        val isWinter = context.locationInfo.getSeasonId() == "winter"

        // Snowmen need day, a winter season and a moment either from dec12 on or up to the June
        // key date. forceVisible overrides all of this.
        var snowmanVisible = isDay && isWinter && (dec12 || endJune)
        if (forceVisible) {
            snowmanVisible = true
        }

        // An event fires only on an actual change, so repeated updates with the same outcome stay
        // silent.
        if (this.isSnowmanVisible != snowmanVisible) {
            this.isSnowmanVisible = snowmanVisible
            val event = LibEvent("snowmanVisibleChange")
            snowmanVisibilityEvents.dispatch(event)
        }

        // Garlands ignore the season: they need day plus a moment from dec12 on or up to the end
        // date chosen above.
        var garlandVisible = isDay && (dec12 || jan10)
        if (forceVisible) {
            garlandVisible = true
        }

        if (this.isGarlandsVisible != garlandVisible) {
            this.isGarlandsVisible = garlandVisible
            val event = LibEvent("garlandsVisibleChange")
            garlandsVisibilityEvents.dispatch(event)
        }
    }

    /**
     * Whether a holiday's decorations show at the landscape's moment, whatever the year: 1 is
     * Halloween (Oct 25 to Nov 1), 2 is Valentine's day (Feb 10 to Feb 14).
     */
    fun isActive(holiday: Int): Boolean {
        // Ids other than the two in the table return false. The start bound is inclusive and the
        // end bound exclusive.
        val days = HOLIDAY_DAYS[holiday] ?: return false
        val now = context.moment.getTime()
        return Clock.compare(now, days.first, false) >= 0 && Clock.compare(now, days.second, false) < 0
    }

    companion object {
        private val HOLIDAY_DAYS = mapOf(
            1 to Pair(Clock.createDate(2009, 10, 25, 0, 0, 0), Clock.createDate(2009, 11, 2, 0, 0, 0)),
            2 to Pair(Clock.createDate(2010, 2, 10, 0, 0, 0), Clock.createDate(2010, 2, 15, 0, 0, 0))
        )

        /**
         * Shared by every instance and read only in updateVisibility, so a change takes effect at
         * each instance's next recompute.
         */
        @JvmField
        var forceVisible: Boolean = false
    }
}
