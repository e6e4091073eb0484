package support.host.model.weather.report

import app.weather.Weather
import rs.lib.mp.locale.ErrorStrings

/**
 * Weather kinds a user can report ("Fix weather"): rain, overcast, partlyCloudy, clear,
 * thunderstorm and snow.
 */
class WeatherReport {
    companion object {
        /**
         * Display name of the reported kind; an unknown id is shown as it is.
         */
        fun getTitle(reportId: String?): String {
            val key = when (reportId) {
                "rain" -> "Rain"
                "overcast" -> "Overcast"
                "partlyCloudy" -> "Partly cloudy"
                "clear" -> "Clear"
                "thunderstorm" -> "Thunderstorm"
                "snow" -> "Snow"
                else -> return reportId ?: ""
            }
            return ErrorStrings.get(key)
        }

        /**
         * True when the current weather already shows the reported kind. Precipitation counts
         * before clouds: sky kinds match only while nothing falls.
         */
        fun isConfirmed(reportId: String?, weather: Weather): Boolean {
            val sky = weather.sky
            val raining = sky.precipitation.isRaining
            val snowing = sky.precipitation.isSnowing
            val dry = !raining && !snowing
            val clouds = sky.clouds.value
            return when (reportId) {
                "thunderstorm" -> weather.isThunderstorm()
                "rain" -> raining
                "snow" -> snowing
                "clear" -> dry && clouds == "clear"
                "partlyCloudy" -> dry && (clouds == "partlyCloudy" || clouds == "fair" || clouds == "mostlyCloudy")
                "overcast" -> dry && clouds == "overcast"
                else -> false
            }
        }
    }
}
