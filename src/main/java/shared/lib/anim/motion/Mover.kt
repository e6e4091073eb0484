package shared.lib.anim.motion

import base.core.physics.wind.WindSwing
import rs.lib.mp.display.DisplayObjectContainer

/**
 * Sways a whole container (a palm) in the wind from creation until [dispose].
 */
class Mover(container: DisplayObjectContainer) : WindSwing(container) {
    var name: String? = null

    init {
        startSwing(true)
    }

    fun setPlay(play: Boolean) = startSwing(play)

    fun setPeriod(seconds: Float) {
        period = seconds
    }
}
