package lib.core.wallpaper.swing

import base.core.physics.wind.WindSwing
import rs.lib.mp.display.DisplayObject

/**
 * The light of a hanging lantern, swinging in the wind from creation until [dispose].
 */
class LanternLight(dob: DisplayObject) : WindSwing(dob) {
    /** Natural angular frequency, radians a second. */
    var phase = 7f
        set(value) {
            field = value
            period = (2 * Math.PI / value).toFloat()
        }

    init {
        startSwing(true)
    }

    fun setWindForce(windForce: Float) {
        force = windForce
    }
}
