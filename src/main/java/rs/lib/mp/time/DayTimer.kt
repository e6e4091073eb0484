package rs.lib.mp.time

import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener

/**
 * Dispatches [signal] when the local day of a [Moment] changes: when the moment is moved to
 * another day, or, for a live moment, at local midnight.
 */
class DayTimer(private val moment: Moment) {
    @JvmField
    val signal = EventFlow<LibEvent>()

    private var day = Clock.toEpochDay(moment.getLocalTime())
    private val timer = Timer(1000L, 1)

    private val listener = LibEventListener<LibEvent> { update() }

    init {
        moment.onChange.add(listener)
        timer.onTick.add(listener)
        scheduleMidnight()
    }

    private fun update() {
        scheduleMidnight()
        val d = Clock.toEpochDay(moment.getLocalTime())
        if (d == day) {
            return
        }
        day = d
        val e = LibEvent(LibEvent.CHANGE)
        e.target = this
        signal.dispatch(e)
    }

    private fun scheduleMidnight() {
        timer.stop()
        if (!moment.isLive) {
            return
        }
        val local = moment.getLocalTime()
        timer.delay = (Clock.startOfDay(local) + Clock.DAY_MS - local).coerceAtLeast(1000L)
        timer.reset()
        timer.start()
    }

    fun dispose() {
        moment.onChange.remove(listener)
        timer.dispose()
        signal.removeAll()
    }
}
