package lib.core.gl.texture

import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.TextureRegion
import rs.lib.mp.display.TextureSprite

/**
 * A skin image cut into nine pieces by [splits], the stretchable centre rectangle given in the
 * image's own pixels: corners keep their size, edges stretch along one axis, the centre along both.
 */
class SkinTextures(texture: TextureSprite, private val splits: Rectangle) {
    private val region: TextureRegion = texture.subTexture

    fun region(): TextureRegion = region

    fun frameRect(): Rectangle = splits

    fun topLeft(): TextureRegion = piece(0, 0)

    fun topCenter(): TextureRegion = piece(1, 0)

    fun topRight(): TextureRegion = piece(2, 0)

    fun middleLeft(): TextureRegion = piece(0, 1)

    fun middleCenter(): TextureRegion = piece(1, 1)

    fun middleRight(): TextureRegion = piece(2, 1)

    fun bottomLeft(): TextureRegion = piece(0, 2)

    fun bottomCenter(): TextureRegion = piece(1, 2)

    fun bottomRight(): TextureRegion = piece(2, 2)

    /**
     * The piece in column [col] and row [row] (0..2 each), as a region of the same texture.
     */
    private fun piece(col: Int, row: Int): TextureRegion {
        val frame = region.frame
        val xs = floatArrayOf(0f, splits.x, splits.x + splits.width, frame.width)
        val ys = floatArrayOf(0f, splits.y, splits.y + splits.height, frame.height)
        val rect = Rectangle(frame.x + xs[col], frame.y + ys[row], xs[col + 1] - xs[col], ys[row + 1] - ys[row])
        return TextureRegion(region.texture, rect)
    }
}
