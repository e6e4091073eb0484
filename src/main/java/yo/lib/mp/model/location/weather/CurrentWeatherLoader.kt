package yo.lib.mp.model.location.weather

import app.weather.Weather
import app.weather.WeatherRequest
import app.weather.cache.CurrentWeatherRecord
import app.weather.cache.WeatherRecord
import app.weather.forecast.WeatherLink
import yo.lib.mp.model.location.Location2

/**
 * The current weather of a location ("current" request).
 */
class CurrentWeatherLoader(location: Location2) : WeatherLoader(location, WeatherRequest.CURRENT) {
    @JvmField
    val weather = Weather()

    override fun readRecord(record: WeatherRecord?) {
        val payload = (record as? CurrentWeatherRecord)?.payload
        if (payload == null) {
            weather.clear()
        } else {
            weather.copyFrom(payload)
            weather.providerId = payload.providerId
            weather.link = payload.link
            // The last load's error (e.g. "Network error") goes with the weather it kept.
            error?.let { weather.setError(it) }
        }
        weather.refresh()
    }

    fun getLink(): WeatherLink? = weather.link

    fun isRaining(): Boolean = weather.sky.precipitation.isRain()

    /**
     * The observation is outdated (the record's [WeatherRecord.isOutdated]: downloaded over an hour
     * ago, or none): the moment then takes the forecast for now, and the weather reads as expired.
     */
    fun isOutdated(): Boolean = record?.isOutdated ?: true

    /**
     * The time the weather was observed (GMT ms), 0 when unknown: the moment's weather reads its
     * age from it and shows it as the observation time.
     */
    fun getDurationMs(): Long = weather.updateTime.timeMillis
}
