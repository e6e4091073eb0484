package lib.core.random

import kotlin.random.Random

/**
 * Picks values at random in proportion to their weights; weights need not add up to 1.
 */
class WeightedRandom<T>(private val items: Array<Pair<Float, T>>) {
    private val total = items.fold(0f) { sum, it -> sum + it.first }

    fun pick(): T {
        var r = Random.nextFloat() * total
        for (item in items) {
            r -= item.first
            if (r < 0f) return item.second
        }
        return items.last().second
    }

    fun next(): T = pick()
}
