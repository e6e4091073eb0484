package yo.lib.gl.ui

import app.ui.button.UiControl
import rs.lib.mp.display.TextureSprite

/**
 * An arrow image turned to a direction (radians, clockwise from the image's own direction)
 * around its centre; the control is as large as the image.
 */
class ArrowControl(private val image: TextureSprite) : UiControl() {
    private var direction = 0f

    init {
        addChild(image)
        setSizeInternal(image.width, image.height, false)
        placeImage()
    }

    fun getImage(): TextureSprite = image

    fun getDirection(): Float = direction

    fun setDirection(value: Float) {
        if (direction == value) return
        direction = value
        placeImage()
    }

    override fun doLayout() {
        setSizeInternal(image.width, image.height, false)
        placeImage()
    }

    private fun placeImage() {
        image.pivotX = image.width / 2
        image.pivotY = image.height / 2
        image.x = actualWidth / 2
        image.y = actualHeight / 2
        image.rotation = direction
    }
}
