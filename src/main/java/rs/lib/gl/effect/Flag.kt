package rs.lib.gl.effect

import app.texture.BaseTexture
import rs.lib.mp.display.TextureRegion
import rs.lib.mp.display.TextureSprite

/**
 * A flag cloth drawn from the whole [texture], sized with [setSize]; the wind speed it flies in is
 * kept for the flag's owner.
 */
class Flag(val texture: BaseTexture) : TextureSprite(TextureRegion(texture)) {
    var windSpeed = 0f
        private set

    fun setWindSpeed(speed: Float) {
        windSpeed = speed
    }
}
