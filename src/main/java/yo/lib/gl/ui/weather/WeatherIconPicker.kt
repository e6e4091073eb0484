package yo.lib.gl.ui.weather

import app.weather.Weather

/**
 * Picks the weather icon number for a weather (see [WeatherIcon] for the numbers): thunder first,
 * then precipitation by type and intensity, then mist, then the clouds, with night versions of
 * the clear to mostly cloudy skies.
 */
class WeatherIconPicker {

    fun pickForDayTime(weather: Weather, isNight: Boolean): Int {
        if (!weather.available) return WeatherIcon.UNSUPPORTED
        val sky = weather.sky
        val precipitation = sky.precipitation
        if (weather.isThunderstorm) return WeatherIcon.THUNDERSTORM
        val type = precipitation.type
        if (type != null) {
            val level = when (precipitation.intensity) {
                "light" -> 0
                "heavy" -> 2
                else -> 1
            }
            when {
                precipitation.isHail -> return WeatherIcon.HAIL
                type == "sleet" -> return WeatherIcon.SLEET
                precipitation.isSnow -> return WeatherIcon.LIGHT_SNOW + level
                precipitation.isRain -> {
                    if (precipitation.isFreezing) return WeatherIcon.FREEZING_RAIN
                    return WeatherIcon.LIGHT_RAIN + level
                }
            }
        }
        if (sky.mist.value != null) return WeatherIcon.MIST
        val cloudIcon = when (sky.clouds.value) {
            "clear" -> WeatherIcon.CLEAR
            "fair" -> WeatherIcon.FAIR
            "partlyCloudy" -> WeatherIcon.PARTLY_CLOUDY
            "mostlyCloudy" -> WeatherIcon.MOSTLY_CLOUDY
            "overcast" -> return WeatherIcon.OVERCAST
            else -> return WeatherIcon.UNSUPPORTED
        }
        return if (isNight) cloudIcon + WeatherIcon.NIGHT_OFFSET else cloudIcon
    }

    fun dispose() {
    }
}
