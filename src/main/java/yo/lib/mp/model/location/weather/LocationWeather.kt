package yo.lib.mp.model.location.weather

import app.weather.WeatherRequest
import yo.lib.mp.model.location.Location2

/**
 * The weather of a location: current weather and forecast.
 */
class LocationWeather(location: Location2) {
    @JvmField
    val current = CurrentWeatherLoader(location)

    @JvmField
    val forecast = ForecastWeatherLoader(location, WeatherRequest.FORECAST)

    /**
     * Loads both, as the location needs them when it is selected.
     */
    @JvmOverloads
    fun load(manual: Boolean = false, force: Boolean = false) {
        current.load(manual, force, false)
        forecast.load(manual, force, false)
    }

    fun dispose() {
        current.dispose()
        forecast.dispose()
    }
}
