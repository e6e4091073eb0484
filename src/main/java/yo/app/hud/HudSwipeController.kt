package yo.app.hud

import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.event.LibEventListener

/**
 * Sideways swipes over the landscape screen. While enabled, a touch that moves sideways by more
 * than [SLOP_DP] (scaled by the UI) puts the controller in [STATE_SWIPING] until it is released;
 * meanwhile [offset] follows the finger, and it returns to 0 on release. [swipe] moves the HUD
 * in (1) or out (0) at once, as the TV keys do.
 */
class HudSwipeController(private val hud: Hud) {
    var isEnabled = false
        private set

    var state = STATE_IDLE
        private set

    /** The side last swiped to: 1 brings the HUD in, 0 leaves the landscape alone. */
    var direction = 0
        private set

    /** How far the finger has dragged the HUD sideways, in pixels; 0 at rest. */
    var offset = 0f
        private set

    private var startX = 0f
    private var isTracking = false

    private val motionListener = object : LibEventListener<AbstractEvent> {
        override fun onEvent(value: AbstractEvent) {
            onMotion(value)
        }
    }

    fun setEnabled(value: Boolean) {
        if (isEnabled == value) {
            return
        }
        isEnabled = value
        if (value) {
            hud.screen.onMotion.add(motionListener)
        } else {
            hud.screen.onMotion.remove(motionListener)
            isTracking = false
            state = STATE_IDLE
            offset = 0f
        }
    }

    fun swipe(direction: Int) {
        this.direction = direction
        offset = 0f
        if (direction == 1) {
            hud.show()
        } else if (hud.isVisible) {
            hud.isVisible = false
            hud.screen.invalidate()
        }
    }

    private fun onMotion(e: AbstractEvent) {
        when {
            e.isDown -> {
                isTracking = true
                startX = e.globalX
                state = STATE_IDLE
            }
            e.isMove -> {
                if (!isTracking) return
                val scale = hud.stage?.uiManager?.dpScale ?: 1f
                if (Math.abs(e.globalX - startX) > SLOP_DP * scale) {
                    state = STATE_SWIPING
                }
                if (state == STATE_SWIPING) {
                    offset = e.globalX - startX
                }
            }
            e.isUp -> {
                isTracking = false
                state = STATE_IDLE
                offset = 0f
            }
        }
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_SWIPING = 1
        const val SLOP_DP = 16f
    }
}
