package yo.lib.gl.ui.weather

import app.weather.Weather
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.MovieClip
import rs.lib.mp.display.TextureRegion

/**
 * Weather icon of the GL UI: a clip with one frame a weather icon number, the frames in number
 * order (the atlas regions weather_icons_large_NN).
 */
class WeatherIcon(frames: Array<TextureRegion>) : DisplayObjectContainer() {
    private val picker = WeatherIconPicker()
    private val clip = MovieClip(frames)

    init {
        addChild(clip)
    }

    val width: Float
        get() = clip.width

    val height: Float
        get() = clip.height

    fun selectWeather(weather: Weather, isNight: Boolean) {
        val index = picker.pickForDayTime(weather, isNight)
        clip.gotoFrame(if (index < clip.frameCount) index else clip.frameCount - 1)
    }

    companion object {
        const val EMPTY = 0
        const val CLEAR = 1
        const val FAIR = 2
        const val PARTLY_CLOUDY = 3
        const val MOSTLY_CLOUDY = 4
        const val OVERCAST = 5
        const val MIST = 6
        const val LIGHT_RAIN = 7
        const val RAIN = 8
        const val HEAVY_RAIN = 9
        const val LIGHT_SNOW = 10
        const val SNOW = 11
        const val HEAVY_SNOW = 12
        const val SLEET = 13
        const val HAIL = 14
        const val FREEZING_RAIN = 15
        const val THUNDERSTORM = 16

        /**
         * Night versions of [CLEAR] to [MOSTLY_CLOUDY] are 20 numbers further (21 to 24).
         */
        const val NIGHT_OFFSET = 20

        /**
         * No weather to show.
         */
        const val UNSUPPORTED = 40
    }
}
