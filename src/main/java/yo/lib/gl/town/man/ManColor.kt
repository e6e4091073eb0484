/*
 * Holds fixed 0xRRGGBB colour lists, one per kind of hair, clothing or gear. They are int arrays
 * that @JvmField exposes to Java as plain static fields, without getters.
 */
package yo.lib.gl.town.man

/**
 * Colour palettes (0xRRGGBB) that men's clothes and hair are picked from.
 */
object ManColor {
    /**
     * The arrays are shared and writable, so storing into one changes the colour for every reader.
     */
    @JvmField
    val HAIR = intArrayOf(0x2b1d14, 0x4a3020, 0x6b4a2b, 0x8c6239, 0xb08850, 0xd8c078, 0x909090, 0x101010)

    @JvmField
    val COAT = intArrayOf(0x2f3b4c, 0x4b4b4b, 0x5a4632, 0x1f2a44, 0x6b5b45, 0x3c5a3c, 0x7a2e2e, 0x303030)

    /**
     * Lists range from three to eight entries, so an index must be taken against the length of the
     * list being read.
     */
    @JvmField
    val PANTS = intArrayOf(0x2b2b2b, 0x3a3f4a, 0x4b4036, 0x24324a, 0x555555, 0x5c5346)

    @JvmField
    val BUSINESS_SHOES = intArrayOf(0x1a1a1a, 0x3b2414, 0x5a3a22, 0x2a2a2a)

    @JvmField
    val SNEAKERS = intArrayOf(0xf0f0f0, 0x2060c0, 0xc03030, 0x303030, 0x40a060)

    @JvmField
    val BUSINESS_HAT = intArrayOf(0x2b2b2b, 0x4a3a2a, 0x3a3f4a, 0x6b5b45)

    @JvmField
    val BASEBALL_CAP = intArrayOf(0xc03030, 0x2060c0, 0x30a050, 0xe0c020, 0x202020, 0xf0f0f0)

    @JvmField
    val USHANKA = intArrayOf(0x3b2a1c, 0x5a4a3a, 0x2a2a2a, 0x707070)

    @JvmField
    val MILITARY = intArrayOf(0x4b5320, 0x5b6236, 0x3e4a2c)

    @JvmField
    val SUMMER_COSTUME = intArrayOf(0xe8e0c8, 0xd8d0b8, 0xc8d8e8, 0xf0f0f0)

    @JvmField
    val BOW_TIE = intArrayOf(0xb01010, 0x101010, 0x1030a0, 0x207020)

    @JvmField
    val SCARF = intArrayOf(0xb02020, 0x2040a0, 0xe0c040, 0x408040, 0x808080)

    @JvmField
    val SOCKS = intArrayOf(0xf0f0f0, 0x202020, 0xc03030, 0x3050c0)

    @JvmField
    val BUBBA_TSHIRT = intArrayOf(0xf0f0f0, 0xd0d0d0, 0x80a0c0)

    @JvmField
    val BUBBA_STRIPES = intArrayOf(0x2040a0, 0xb02020, 0x202020)

    /**
     * This is the men's list; WomanColor keeps its own umbrella colours.
     */
    @JvmField
    val UMBRELLA = intArrayOf(0x202020, 0x2040a0, 0x803030, 0x306030, 0x505050)
}
