package yo.notification.temperatureleap

import kotlin.math.abs

/**
 * A temperature at [time] (GMT) compared with the one at [previousTime], a day earlier.
 */
class TemperatureLeap(val time: Long, val temp: Float, val previousTime: Long, val previousTemp: Float) {
    val delta: Float
        get() = abs(temp - previousTemp)

    val isWarming: Boolean
        get() = temp > previousTemp

    override fun toString(): String = "TemperatureLeap(time=$time, temp=$temp, previousTime=$previousTime, previousTemp=$previousTemp)"
}
