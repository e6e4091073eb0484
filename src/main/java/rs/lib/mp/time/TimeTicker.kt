package rs.lib.mp.time

import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener

/**
 * Tells when the time shown by [moment] moves: on each change of the moment and, while the moment
 * is live, once a minute. Listeners are on [events].
 */
class TimeTicker(private val moment: Moment) {
    @JvmField
    val events = EventFlow<Any?>()

    private val timer = Timer(60000L)

    private val momentListener = LibEventListener<LibEvent> {
        updateTimer()
        events.dispatch(null)
    }

    private val tickListener = LibEventListener<LibEvent> {
        events.dispatch(null)
    }

    init {
        moment.onChange.add(momentListener)
        timer.onTick.add(tickListener)
        updateTimer()
    }

    private fun updateTimer() {
        if (moment.isLive) {
            if (!timer.isRunning) timer.start()
        } else if (timer.isRunning) {
            timer.stop()
        }
    }

    fun dispose() {
        moment.onChange.remove(momentListener)
        timer.onTick.remove(tickListener)
        timer.stop()
        events.removeAll()
    }
}
