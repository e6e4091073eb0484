package rs.lib.mp.strings

import kotlin.random.Random

/**
 * A repeating random order of indices of [count] items, [length] entries long: each index appears
 * at most [maxRepeats] times in it and never twice in a row when another index is available. The
 * same [seed] gives the same order.
 */
class IndexSequence @JvmOverloads constructor(
    length: Int,
    maxRepeats: Int,
    private val count: Int,
    seed: Float = Random.nextFloat()
) {
    private val order: IntArray
    private var position = 0

    init {
        val random = Random(seed.toBits())
        val size = if (count <= 0) 0 else minOf(length, count * maxOf(1, maxRepeats))
        val uses = IntArray(maxOf(count, 0))
        val result = IntArray(size)
        var previous = -1
        for (i in 0 until size) {
            val candidates = (0 until count).filter { uses[it] < maxOf(1, maxRepeats) && it != previous }
            val pool = candidates.ifEmpty { (0 until count).filter { uses[it] < maxOf(1, maxRepeats) } }
            val index = pool[random.nextInt(pool.size)]
            uses[index]++
            result[i] = index
            previous = index
        }
        order = result
    }

    /** The next index; the order starts over after [length] entries. */
    fun nextIndex(): Int {
        if (order.isEmpty()) throw IllegalStateException("empty sequence")
        val index = order[position]
        position = (position + 1) % order.size
        return index
    }

    fun next(): Int = nextIndex()
}
