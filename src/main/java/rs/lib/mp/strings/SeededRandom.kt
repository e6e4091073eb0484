package rs.lib.mp.strings

import kotlin.random.Random

/**
 * A random generator seeded with a float, so the same seed gives the same values.
 */
class SeededRandom(seed: Float) {
    private val random = Random(seed.toBits())

    /** A value in 0 until 1. */
    fun nextFloat(): Float = random.nextFloat()

    /** An int in 0 until [bound]. */
    fun nextInt(bound: Int): Int = random.nextInt(bound)
}
