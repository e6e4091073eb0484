package rs.lib.ui

import rs.lib.mp.PlatformKt
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.time.Timer
import kotlin.math.abs
import kotlin.math.pow

/**
 * Keeps a horizontal drag going after the finger is lifted: the drag speed is measured from the
 * moves, and after [startInertia] a step with the distance of each frame is dispatched on [onStep]
 * while the speed decays.
 */
class InertiaScrollHelper {
    class InertiaEvent(val delta: Float) : LibEvent("inertiaStep")

    val onStep = EventFlow<InertiaEvent>()

    private var lastX = 0f
    private var lastMoveMs = 0L
    private var lastStepMs = 0L

    /**
     * Pixels a millisecond.
     */
    private var velocity = 0f

    private val timer = Timer(STEP_MS)

    init {
        timer.onTick.add { step() }
    }

    fun onTouchDown(e: AbstractEvent) {
        stop()
        lastX = e.globalX
        lastMoveMs = PlatformKt.getTimeMillis()
    }

    fun onTouchMove(e: AbstractEvent) {
        val now = PlatformKt.getTimeMillis()
        val dt = now - lastMoveMs
        if (dt > 0) {
            val v = (e.globalX - lastX) / dt
            // Smoothed, so one uneven move does not decide the fling.
            velocity = velocity * 0.2f + v * 0.8f
        }
        lastX = e.globalX
        lastMoveMs = now
    }

    /**
     * A finger that rested before it was lifted gives no fling.
     */
    fun onTouchUp() {
        if (PlatformKt.getTimeMillis() - lastMoveMs > REST_MS) {
            velocity = 0f
        }
    }

    fun startInertia() {
        if (abs(velocity) < MIN_VELOCITY) {
            velocity = 0f
            return
        }
        lastStepMs = PlatformKt.getTimeMillis()
        timer.start()
    }

    private fun step() {
        val now = PlatformKt.getTimeMillis()
        val dt = (now - lastStepMs).coerceAtLeast(1L)
        lastStepMs = now
        val delta = velocity * dt
        velocity *= DECAY.pow(dt / STEP_MS.toFloat())
        if (abs(velocity) < MIN_VELOCITY) {
            stop()
        }
        onStep.dispatch(InertiaEvent(delta))
    }

    fun stop() {
        timer.stop()
        velocity = 0f
    }

    fun cancel() {
        stop()
    }

    fun dispose() {
        stop()
        timer.dispose()
        onStep.removeAll()
    }

    private companion object {
        const val STEP_MS = 16L
        const val REST_MS = 100L
        const val MIN_VELOCITY = 0.02f
        const val DECAY = 0.95f
    }
}
