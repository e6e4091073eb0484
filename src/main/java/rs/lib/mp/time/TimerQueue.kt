/*
 * Keeps a list of live events and mirrors each with a delayed runnable on the platform thread
 * controller, and that list decides whether an event still counts. add puts an event in and
 * schedules it while playing. setPlay(false) saves each event's time left and cancels its
 * runnable, and setPlay(true) reschedules from that saved time. remove and flush take events out
 * and run them with true, while onDue runs an event with false only if it is still listed.
 */
package rs.lib.mp.time

import rs.lib.mp.PlatformKt
import rs.lib.mp.thread.ThreadController

/**
 * Delayed events on the thread that created the queue. While not playing ([setPlay] false) the
 * events keep their remaining time and wait.
 */
class TimerQueue {
    private val threadController: ThreadController = PlatformKt.getThreadController()
    private val events = ArrayList<TimerEvent>()

    private var play = true

    val isPlay: Boolean
        get() = play

    fun add(event: TimerEvent): TimerEvent {
        // Resets the time left to the full delay, so an event added again starts with its whole
        // delay.
        event.remainingMs = event.delayMs
        events.add(event)
        if (isPlay) {
            schedule(event)
        }
        return event
    }

    /**
     * Takes the event out; it runs with isTimeout=true.
     */
    fun remove(event: TimerEvent?) {
        if (event == null || !events.remove(event)) {
            return
        }
        unschedule(event)
        event.run(true)
    }

    /**
     * Takes every event out; each runs with isTimeout=true.
     */
    fun flush() {
        // Iterates a copy taken before clearing, so events that run(true) callbacks add go into
        // the emptied list and are not flushed in this pass.
        val copy = ArrayList(events)
        events.clear()
        for (event in copy) {
            unschedule(event)
            event.run(true)
        }
    }

    fun setPlay(play: Boolean) {
        if (this.play == play) {
            return
        }
        this.play = play
        val now = PlatformKt.getTimeMillis()
        for (event in events) {
            if (play) {
                schedule(event)
            } else {
                // Due at 5000 and paused at 4200 leaves 800 ms, and a due time already passed
                // gives 0, so that event fires as soon as play resumes.
                event.remainingMs = (event.dueMs - now).coerceAtLeast(0L)
                unschedule(event)
            }
        }
    }

    fun dispose() = flush()

    private fun schedule(event: TimerEvent) {
        event.dueMs = PlatformKt.getTimeMillis() + event.remainingMs
        val r = Runnable { onDue(event) }
        event.runnable = r
        threadController.postDelayed(r, event.remainingMs)
    }

    private fun unschedule(event: TimerEvent) {
        event.runnable?.let { threadController.remove(it) }
        event.runnable = null
    }

    private fun onDue(event: TimerEvent) {
        event.runnable = null
        // An event that remove or flush already took out is not run a second time here.
        if (!events.remove(event)) {
            return
        }
        event.run(false)
    }
}
