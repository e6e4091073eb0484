package yo.lib.gl.town.man

/**
 * Bright colour palettes (0xRRGGBB) for children's clothes and T-shirts.
 */
object ChildColor {
    @JvmField
    val COAT = intArrayOf(0xe03030, 0x3070e0, 0xf0c020, 0x40b040, 0xf07020, 0x9040d0, 0x20b0b0, 0xf0f0f0)
}
