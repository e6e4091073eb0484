package rs.lib.mp.time

import rs.lib.mp.PlatformKt
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.thread.ThreadController

/**
 * Ticks [onTick] every [delay] ms on the thread that created it (through that thread's
 * [ThreadController]) while running. With [repeatCount] > 0 it stops by itself after that many
 * ticks; 0 means forever. [reset] clears the tick count, so a one-shot timer can be started again.
 * While [isPlay] is false (see [setPlay]) a running timer holds its ticks back.
 */
open class Timer @JvmOverloads constructor(delay: Long = 1000L, var repeatCount: Int = 0) {
    @JvmField
    val onTick = EventFlow<LibEvent>()

    @JvmField
    val tickEvent: EventFlow<LibEvent> = onTick

    var delay: Long = delay
        set(value) {
            if (field == value) {
                return
            }
            field = value
            if (isRunning) {
                schedule()
            }
        }

    private var running = false

    private var play = true

    val isRunning: Boolean
        get() = running

    val isPlay: Boolean
        get() = play

    var isDisposed = false
        private set

    /**
     * Ticks since the last [reset].
     */
    var tickCount = 0
        private set

    /**
     * Time between the last two ticks, ms.
     */
    var tickDelta: Long = 0
        private set

    private var lastTickMs: Long = 0

    private val threadController: ThreadController = PlatformKt.getThreadController()

    private val event = LibEvent("tick")

    private val tickRunnable = Runnable { onTimer() }

    fun start() {
        if (isDisposed || isRunning) {
            return
        }
        if (repeatCount > 0 && tickCount >= repeatCount) {
            tickCount = 0
        }
        running = true
        lastTickMs = PlatformKt.getTimeMillis()
        schedule()
    }

    fun stop() {
        if (!isRunning) {
            return
        }
        running = false
        threadController.remove(tickRunnable)
    }

    fun setRunning(value: Boolean) {
        if (value) start() else stop()
    }

    /**
     * Clears the tick count and, when running, starts the current period again.
     */
    fun reset() {
        tickCount = 0
        if (isRunning) {
            lastTickMs = PlatformKt.getTimeMillis()
            schedule()
        }
    }

    fun setPlay(play: Boolean) {
        if (this.play == play) {
            return
        }
        this.play = play
        if (isRunning) {
            if (play) schedule() else threadController.remove(tickRunnable)
        }
    }

    fun dispose() {
        stop()
        onTick.removeAll()
        isDisposed = true
    }

    private fun schedule() {
        threadController.remove(tickRunnable)
        if (isPlay) {
            threadController.postDelayed(tickRunnable, delay.coerceAtLeast(0L))
        }
    }

    private fun onTimer() {
        if (!isRunning || !isPlay) {
            return
        }
        val now = PlatformKt.getTimeMillis()
        tickDelta = now - lastTickMs
        lastTickMs = now
        tickCount++
        if (repeatCount > 0 && tickCount >= repeatCount) {
            running = false
        } else {
            schedule()
        }
        event.isConsumed = false
        event.target = this
        onTick.dispatch(event)
    }
}
