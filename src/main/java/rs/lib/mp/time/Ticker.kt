package rs.lib.mp.time

import rs.lib.mp.PlatformKt
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener

/**
 * Frame clock and its tick signal: each [tick] takes the time, works out the step since the
 * previous tick and dispatches itself. Whoever drives the frames calls [tick]; or, started with
 * [start], it ticks by itself every [delay] ms on the creating thread.
 */
open class Ticker @JvmOverloads constructor(delay: Long = 16L) : EventFlow<LibEvent>() {
    @JvmField
    val onTick: EventFlow<LibEvent> = this

    @JvmField
    val tickEvent: EventFlow<LibEvent> = this

    @JvmField
    val tickSignal: EventFlow<LibEvent> = this

    /**
     * Time of the last tick, ms.
     */
    @JvmField
    var time: Long = 0

    /**
     * Step since the previous tick, ms (0 on the first tick).
     */
    @JvmField
    var deltaMs: Long = 0

    @JvmField
    var delta: Float = 0f

    private val event = LibEvent("tick")

    private val timer: Timer by lazy {
        Timer(delay).also { t -> t.onTick.add(LibEventListener<LibEvent> { tick() }) }
    }

    fun getDeltaMs(): Long = deltaMs

    fun getTime(): Long = time

    fun tick() = tick(PlatformKt.getTimeMillis())

    open fun tick(timeMs: Long) {
        deltaMs = if (time == 0L) 0L else (timeMs - time).coerceAtLeast(0L)
        delta = deltaMs.toFloat()
        time = timeMs
        event.isConsumed = false
        event.target = this
        dispatch(event)
    }

    fun start() {
        time = 0
        timer.start()
    }

    fun stop() = timer.stop()

    fun setDelay(delay: Long) {
        timer.delay = delay
    }

    private var queue: TimerQueue? = null

    /**
     * Delayed events that pause and resume with this ticker.
     */
    val timerQueue: TimerQueue
        get() = queue ?: TimerQueue().also { queue = it }

    fun setPlay(play: Boolean) {
        timer.setPlay(play)
        queue?.setPlay(play)
    }

    val isRunning: Boolean
        get() = timer.isRunning
}
