package yo.lib.mp.model.location.weather

import app.weather.ForecastInterval
import app.weather.WeatherRequest
import app.weather.cache.ForecastWeatherRecord
import app.weather.cache.WeatherRecord
import app.weather.forecast.WeatherLink
import yo.lib.mp.model.location.Location2

/**
 * The forecast of a location ("forecast" request, or "nowcasting"): consecutive intervals.
 */
class ForecastWeatherLoader @JvmOverloads constructor(location: Location2, requestId: String = WeatherRequest.FORECAST) : WeatherLoader(location, requestId) {
    private var forecastRecord: ForecastWeatherRecord? = null

    override fun readRecord(record: WeatherRecord?) {
        forecastRecord = record as? ForecastWeatherRecord
    }

    fun getIntervals(): List<ForecastInterval> = forecastRecord?.intervals ?: emptyList()

    fun getForecastIntervals(): List<ForecastInterval> = getIntervals()

    /**
     * Index of the interval holding [time] (start inclusive, finish exclusive), -1 when none.
     */
    fun findIntervalIndex(time: Long): Int {
        val intervals = getIntervals()
        for (i in intervals.indices) {
            val interval = intervals[i]
            if (time >= interval.startTime && time < interval.finishTime) return i
        }
        return -1
    }

    fun findIndex(time: Long): Int = findIntervalIndex(time)

    fun findIntervalAt(time: Long): ForecastInterval? {
        val i = findIntervalIndex(time)
        return if (i == -1) null else getIntervals()[i]
    }

    fun getLink(): WeatherLink? = forecastRecord?.link

    /**
     * The provider's update time of the forecast, 0 when unknown.
     */
    fun getLastUpdateTime(): Long = forecastRecord?.updateTimeMillis ?: 0L

    /**
     * The provider shown when the forecast has no data: the requested one.
     */
    fun getFallbackProviderId(): String? = requestedProviderId
}
