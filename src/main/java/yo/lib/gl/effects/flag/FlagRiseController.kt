package yo.lib.gl.effects.flag

import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.getTimeMillis
import rs.lib.mp.time.Timer

/**
 * Raises a just-added flag of a [FlagPart] along its pole: the flag starts with its top at the
 * foot of the pole and slides up to where the part placed it, over [DURATION_MS].
 */
class FlagRiseController(private val part: FlagPart) {
    private val timer = Timer(16)
    private var startMs = 0L
    private var fromY = 0f
    private var toY = 0f

    private val onTick = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            val flag = part.flag ?: return
            val progress = ((getTimeMillis() - startMs).toFloat() / DURATION_MS).coerceIn(0f, 1f)
            flag.y = fromY + (toY - fromY) * progress
            if (progress >= 1f) {
                dispose()
            }
        }
    }

    fun start() {
        val flag = checkNotNull(part.flag)
        toY = flag.y
        // The part's origin is the foot of the pole, so the flag starts just above it.
        fromY = -flag.height
        flag.y = fromY
        startMs = getTimeMillis()
        timer.tickEvent.add(onTick)
        timer.start()
    }

    fun dispose() {
        timer.tickEvent.remove(onTick)
        timer.stop()
    }

    companion object {
        const val DURATION_MS = 3000L
    }
}
