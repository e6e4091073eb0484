package rs.lib.mp.time

import rs.lib.mp.PlatformKt
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent

/**
 * Frame clock and its tick signal: each [tick] takes the time, works out the step since the
 * previous tick and dispatches itself. Whoever drives the frames (a thread controller, a renderer,
 * a landscape) calls [tick].
 */
open class Ticker @JvmOverloads constructor(val owner: Any? = null) : EventFlow<LibEvent>() {
    @JvmField
    val onTick: EventFlow<LibEvent> = this

    @JvmField
    val tickEvent: EventFlow<LibEvent> = this

    /**
     * Time of the last tick, ms.
     */
    var time: Long = 0
        private set

    /**
     * Step since the previous tick, ms (0 on the first tick).
     */
    @JvmField
    var deltaMs: Long = 0

    @JvmField
    var delta: Float = 0f

    private val event = LibEvent("tick")

    fun tick() = tick(PlatformKt.getTimeMillis())

    open fun tick(timeMs: Long) {
        deltaMs = if (time == 0L) 0L else (timeMs - time).coerceAtLeast(0L)
        delta = deltaMs.toFloat()
        time = timeMs
        event.isConsumed = false
        event.target = this
        dispatch(event)
    }
}
