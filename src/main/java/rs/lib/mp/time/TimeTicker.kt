package rs.lib.mp.time

import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener

/**
 * Dispatches [events] when the time of a [Moment] moves on: when the moment changes and, while it
 * is live, at every minute.
 */
class TimeTicker(private val moment: Moment) {
    @JvmField
    val events = EventFlow<Any?>()

    private val timer = Timer(60000L, 0)

    private val listener = LibEventListener<LibEvent> { onTime() }

    init {
        moment.onChange.add(listener)
        timer.onTick.add(listener)
        syncTimer()
    }

    private fun syncTimer() {
        timer.setRunning(moment.isLive)
    }

    private fun onTime() {
        syncTimer()
        events.dispatch(this)
    }

    fun dispose() {
        moment.onChange.remove(listener)
        timer.dispose()
        events.removeAll()
    }
}
