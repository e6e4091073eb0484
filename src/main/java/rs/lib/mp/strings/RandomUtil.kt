package rs.lib.mp.strings

import rs.lib.mp.FloatRange
import kotlin.random.Random

/**
 * Random numbers and picks. Functions taking a trailing `r` use it as the 0..1 random factor, a
 * fresh random value by default.
 */
object RandomUtil {
    /** A random value in 0 until 1. */
    @JvmStatic
    fun random(): Float = Random.nextFloat()

    /** A value from [min] to [max] at the factor [r]. */
    @JvmStatic
    @JvmOverloads
    fun random(min: Float, max: Float, r: Float = Random.nextFloat()): Float = min + (max - min) * r

    @JvmStatic
    @JvmOverloads
    fun random(range: FloatRange, r: Float = Random.nextFloat()): Float = random(range.start, range.end, r)

    @JvmStatic
    @JvmOverloads
    fun randomFloat(min: Float, max: Float, r: Float = Random.nextFloat()): Float = random(min, max, r)

    @JvmStatic
    fun randomFloat(range: FloatRange): Float = random(range)

    @JvmStatic
    @JvmOverloads
    fun nextFloat(min: Float, max: Float, r: Float = Random.nextFloat()): Float = random(min, max, r)

    @JvmStatic
    @JvmOverloads
    fun randomRangeF(min: Float, max: Float, r: Float = Random.nextFloat()): Float = random(min, max, r)

    @JvmStatic
    fun range(min: Float, max: Float): Float = random(min, max)

    @JvmStatic
    fun randomRange(min: Float, max: Float): Float = random(min, max)

    @JvmStatic
    fun randomBetween(min: Float, max: Float): Float = random(min, max)

    @JvmStatic
    fun between(min: Float, max: Float): Float = random(min, max)

    @JvmStatic
    fun floatBetween(min: Float, max: Float): Float = random(min, max)

    @JvmStatic
    fun getRandomFloat(min: Float, max: Float): Float = random(min, max)

    @JvmStatic
    @JvmOverloads
    fun nextInRange(range: FloatRange, r: Float = Random.nextFloat()): Float = random(range, r)

    @JvmStatic
    @JvmOverloads
    fun randomValue(range: FloatRange, r: Float = Random.nextFloat()): Float = random(range, r)

    @JvmStatic
    fun inRange(range: FloatRange): Float = random(range)

    @JvmStatic
    fun floatInRange(range: FloatRange): Float = random(range)

    @JvmStatic
    fun longInRange(range: FloatRange): Float = random(range)

    /** A value of [range] times [scale]. */
    @JvmStatic
    @JvmOverloads
    fun randomInRange(range: FloatRange, scale: Float = 1f): Float = random(range) * scale

    /** An int from [min] to [max], both included. */
    @JvmStatic
    @JvmOverloads
    fun randomInt(min: Int, max: Int, r: Float = Random.nextFloat()): Int {
        if (max <= min) return min
        val i = min + (r * (max - min + 1)).toInt()
        return if (i > max) max else i
    }

    @JvmStatic
    fun getRandomInt(min: Int, max: Int): Int = randomInt(min, max)

    /** An int from [min] until [max], [max] excluded. */
    @JvmStatic
    @JvmOverloads
    fun nextInt(min: Int, max: Int, r: Float = Random.nextFloat()): Int {
        if (max - 1 <= min) return min
        return randomInt(min, max - 1, r)
    }

    @JvmStatic
    fun <T> pick(items: Array<T>): T = items[Random.nextInt(items.size)]

    @JvmStatic
    fun <T> pick(items: List<T>): T = items[Random.nextInt(items.size)]

    @JvmStatic
    fun pick(items: IntArray): Int = items[Random.nextInt(items.size)]

    @JvmStatic
    fun <T> pickItem(items: Array<T>): T = pick(items)

    @JvmStatic
    fun pickItem(items: IntArray): Int = pick(items)

    @JvmStatic
    fun <T> randomElement(items: Array<T>): T = pick(items)

    @JvmStatic
    fun <T> randomItem(items: Array<T>): T = pick(items)

    /**
     * An index of [weights] picked with probability proportional to its weight; all weights zero
     * gives a uniform pick.
     */
    @JvmStatic
    fun pickWeightedIndex(weights: FloatArray): Int {
        var sum = 0f
        for (w in weights) sum += w
        if (sum <= 0f) return Random.nextInt(weights.size)
        var x = Random.nextFloat() * sum
        for (i in weights.indices) {
            x -= weights[i]
            if (x < 0f) return i
        }
        var last = weights.size - 1
        while (last > 0 && weights[last] <= 0f) last--
        return last
    }

    @JvmStatic
    fun weightedIndex(weights: FloatArray): Int = pickWeightedIndex(weights)

    /**
     * A 0..1 value that stays the same during each [periodMin]-minute slot of [timeMs] and changes
     * from slot to slot.
     */
    @JvmStatic
    fun fromTime(timeMs: Long, periodMin: Float): Float {
        val slot = (timeMs / (periodMin * 60000.0)).toLong()
        return Random(slot).nextFloat()
    }
}
