package rs.lib.mp.color

/**
 * An RGB colour with an alpha (0..1).
 */
class AlphaColor @JvmOverloads constructor(@JvmField var color: Int = 0, @JvmField var alpha: Float = 0f) {
    override fun toString(): String = "color=0x" + Integer.toHexString(color) + ", alpha=" + alpha
}
