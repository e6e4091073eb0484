package rs.lib.mp.color

import rs.lib.mp.display.DisplayObject

/**
 * Colour-transform vectors as used by the display tree (see [ColorTransformUtil] for the layout).
 */
object ColorTransforms {
    @JvmStatic
    fun create(): FloatArray = ColorTransformUtil.create()

    @JvmStatic
    fun newTransform(): FloatArray = ColorTransformUtil.create()

    @JvmStatic
    fun identity(): FloatArray = ColorTransformUtil.create()

    @JvmStatic
    @JvmOverloads
    fun tint(ct: FloatArray, color: Int, alpha: Float = 1f): FloatArray = ColorTransformUtil.setTint(ct, color, alpha)

    @JvmStatic
    fun setTint(ct: FloatArray, color: Int): FloatArray = ColorTransformUtil.setTint(ct, color)

    /** Tinted by [tintColor], under the mist cover [mistCover] (ARGB), with alpha multiplier [alpha]. */
    @JvmStatic
    fun setColorAndMist(ct: FloatArray, tintColor: Int, mistCover: Int, alpha: Float): FloatArray =
        ColorTransformUtil.fill(ct, tintColor, mistCover, alpha)

    /** [ct] followed by [other], written into [result], or into [ct] when [result] is null. */
    @JvmStatic
    @JvmOverloads
    fun multiply(ct: FloatArray, other: FloatArray, result: FloatArray? = null): FloatArray =
        ColorTransformUtil.concat(ct, other, result ?: ct)

    /** Copies [ct] into the colour transform of [dob] and applies it. */
    @JvmStatic
    fun apply(dob: DisplayObject, ct: FloatArray) {
        ColorTransformUtil.copy(ct, dob.requestColorTransform())
        dob.applyColorTransform()
    }
}
