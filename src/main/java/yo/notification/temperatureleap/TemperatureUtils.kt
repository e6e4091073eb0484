package yo.notification.temperatureleap

import app.weather.ForecastInterval

object TemperatureUtils {
    /**
     * The interval's temperature, or null when the forecast gives none.
     */
    @JvmStatic
    fun temperature(interval: ForecastInterval): Float? {
        val value = interval.weather.temperature.value
        return if (value.isNaN()) null else value
    }
}
