package rs.lib.mp.color

import kotlin.random.Random

/**
 * Picks a random colour from a palette.
 */
object ColorPicker {
    @JvmStatic
    fun pick(palette: IntArray): Int = palette[Random.nextInt(palette.size)]
}
