package app.airport.planes

import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.script.Script
import rs.lib.mp.time.Timer

/**
 * One flight of a [PlanePart] across the view. After [delayTimer] fires, each tick moves the
 * plane's actor by its vx (units per second) and sets its worldY from the progress along the
 * path from [startX] to [endX] (see [computeY]); the script finishes once that path is covered.
 * The owner disposes [timer] when the flight is over.
 */
abstract class PlaneScript(val part: PlanePart) : Script() {
    val delayTimer = Timer(0L, 1)

    /** The script's timer, the same one as [delayTimer]. */
    val timer: Timer
        get() = delayTimer

    var startX = 0f
    var endX = 0f
    var amplitude = 0f

    /** World y the plane had at start. */
    protected var baseY = 0f
    /** Seconds since the plane started moving. */
    protected var elapsed = 0f
    private var originX = 0f
    private var initialOffset = 0f
    private var moving = false

    private val onDelayTick = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent) {
            moving = true
        }
    }

    /**
     * Path length already covered when the flight starts, so a plane placed partway along the path
     * continues from there.
     */
    fun setInitialOffset(offset: Float) {
        initialOffset = offset
    }

    /** World y at the given progress, 0 at [startX] and 1 at [endX]. */
    protected abstract fun computeY(progress: Float): Float

    override fun doStart() {
        val actor = part.getActor()
        baseY = actor.worldY
        originX = actor.worldX
        elapsed = 0f
        moving = false
        delayTimer.onTick.add(onDelayTick)
        delayTimer.reset()
        delayTimer.start()
    }

    override fun doTick(time: Long) {
        if (!moving) return
        val actor = part.getActor()
        val dt = time / 1000f
        elapsed += dt
        actor.worldX = actor.worldX + actor.vx * dt
        val length = endX - startX
        val progress = ((Math.abs(actor.worldX - originX) - initialOffset) / length).coerceIn(0f, 1f)
        actor.worldY = computeY(progress)
        if (progress >= 1f) {
            finish()
        }
    }

    override fun doPlay(play: Boolean) {
        delayTimer.setPlay(play)
    }

    override fun doFinish() {
        stopDelay()
    }

    override fun doCancel() {
        stopDelay()
    }

    private fun stopDelay() {
        // The part keeps ticking its last script, so a finished flight stops moving here.
        moving = false
        delayTimer.onTick.remove(onDelayTick)
        delayTimer.stop()
    }
}
