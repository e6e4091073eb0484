package rs.lib.mp.strings

import kotlin.random.Random

/**
 * Random ints from [start] until [start] + [count], each used up to [maxRepeats] times per round
 * (see [IndexSequence]).
 */
class RandomIntSequence @JvmOverloads constructor(
    count: Int,
    maxRepeats: Int,
    private val start: Int = 0,
    seed: Float = Random.nextFloat()
) {
    private val sequence = IndexSequence(count * maxRepeats, maxRepeats, count, seed)

    fun next(): Int = start + sequence.nextIndex()
}
