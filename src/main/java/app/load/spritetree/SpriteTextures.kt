package app.load.spritetree

import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.TextureRegion

/**
 * A skin image cut into three pieces along [orientation]: a start cap of [startCap] pixels, a
 * stretchable body and an end cap of [endCap] pixels.
 */
class SpriteTextures(val frame: TextureRegion, val orientation: String, val startCap: Float, val endCap: Float) {
    val startTexture: TextureRegion = piece(0f, startCap)

    val bodyTexture: TextureRegion = piece(startCap, length() - startCap - endCap)

    val endTexture: TextureRegion = piece(length() - endCap, endCap)

    private fun length(): Float = if (orientation == HORIZONTAL) frame.frame.width else frame.frame.height

    private fun piece(start: Float, size: Float): TextureRegion {
        val f = frame.frame
        val rect = if (orientation == HORIZONTAL) {
            Rectangle(f.x + start, f.y, size, f.height)
        } else {
            Rectangle(f.x, f.y + start, f.width, size)
        }
        return TextureRegion(frame.texture, rect)
    }

    companion object {
        const val HORIZONTAL = "horizontal"
        const val VERTICAL = "vertical"
    }
}
