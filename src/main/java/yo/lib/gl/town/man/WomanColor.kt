/*
 * Holds fixed 0xRRGGBB lists for women's dresses, skirts, boots and umbrellas, exposed to Java as
 * static fields through @JvmField.
 */
package yo.lib.gl.town.man

/**
 * Colour palettes (0xRRGGBB) that women's clothes are picked from.
 */
object WomanColor {
    @JvmField
    val DRESS = intArrayOf(0xc03a4a, 0x3a5ac0, 0xe0a030, 0x5aa05a, 0x8a4ab0, 0xf0f0f0, 0x303030, 0xe07a9a)

    @JvmField
    val SKIRT = intArrayOf(0x303030, 0x3a3f5a, 0x6a3030, 0x4a4a4a, 0x5a4a3a)

    @JvmField
    val BOOT = intArrayOf(0x1a1a1a, 0x3b2414, 0x6a4a2a, 0x802020)

    /**
     * Six entries, one more than ManColor.UMBRELLA.
     */
    @JvmField
    val UMBRELLA = intArrayOf(0xd03050, 0x3060d0, 0xf0c030, 0x60b060, 0x9040c0, 0x202020)
}
