package base.core.physics.wind

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign

/**
 * Wind force on swaying bodies: grows as |speed|^1.2 times [factor] and keeps the wind's sign,
 * so speed 10 with factor 1.5 gives about 23.8.
 */
object WindForceUtils {
    @JvmStatic
    fun computeForce(windSpeed: Float, factor: Float): Float =
        sign(windSpeed) * factor * abs(windSpeed).pow(1.2f)
}
