package base.core.physics.wind

import rs.lib.mp.display.DisplayObject

/**
 * A flower or grass stem swaying in the wind; longer sticks swing slower. Runs while played.
 */
class WindStick(val sprite: DisplayObject) : WindSwing(sprite) {
    var name: String? = null

    /** Stem length, pixels: the period grows with its square root (8 px swings in 2 s). */
    var length = 8f
        set(value) {
            field = value
            period = 2f * kotlin.math.sqrt(value / 8f)
        }

    fun setPlay(play: Boolean) {
        startSwing(play)
    }
}
