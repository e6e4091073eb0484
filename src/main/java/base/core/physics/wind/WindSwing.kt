package base.core.physics.wind

import rs.lib.mp.display.DisplayObject
import rs.lib.mp.time.Timer
import kotlin.math.PI

/**
 * Damped oscillator turning a display object around its pivot: it swings about a lean angle set
 * by the wind force (0.2 degree a force unit) with the given natural period, and loses
 * (1 - damping) of its speed every 40 ms step. Base of the wind-driven sway bodies.
 */
open class WindSwing(protected val target: DisplayObject) {
    var damping = 0.95f
    var force = 0f

    /** Natural period, seconds. */
    @JvmField
    protected var period = 2f

    private var angle = 0f
    private var velocity = 0f
    private val timer = Timer(STEP_MS)

    init {
        timer.onTick.add { step() }
    }

    protected fun startSwing(play: Boolean) {
        if (play) timer.start() else timer.stop()
    }

    private fun step() {
        val dt = STEP_MS / 1000f
        val omega = (2 * PI / period).toFloat()
        val lean = (force * DEGREES_PER_FORCE * PI / 180).toFloat()
        velocity += -omega * omega * (angle - lean) * dt
        velocity *= damping
        angle += velocity * dt
        target.rotation = angle
    }

    /** Back to rest, upright. */
    fun reset() {
        angle = 0f
        velocity = 0f
        target.rotation = 0f
    }

    open fun dispose() {
        timer.dispose()
    }

    companion object {
        private const val STEP_MS = 40L
        private const val DEGREES_PER_FORCE = 0.2f
    }
}
