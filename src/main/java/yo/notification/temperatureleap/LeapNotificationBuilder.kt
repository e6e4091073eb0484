/*
 * Holds a leap, city name and time offset set through the setters, then turns them into the
 * notification's texts, icon and color in build. The title gets the city prefix only when a name
 * is set. The text shows the leap's local clock time and both temperatures, formatted with their
 * units.
 */
package yo.notification.temperatureleap

import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.time.Clock
import rs.lib.mp.time.TimeFormatter
import rs.lib.mp.time.TimeLocale
import rs.lib.mp.units.UnitManager

/**
 * Builds the notification text for a leap: "Sudden warming" (red, arrow up) or "Sudden cooling"
 * (blue, arrow down), with tomorrow's temperature and time against today's.
 */
class LeapNotificationBuilder {
    private var leap: TemperatureLeap? = null
    private var cityName = ""
    private var timeOffset = 0f

    fun setLeap(leap: TemperatureLeap) {
        this.leap = leap
    }

    fun setCityName(name: String) {
        cityName = name
    }

    fun setTimeOffset(offset: Float) {
        timeOffset = offset
    }

    fun build(): LeapNotificationData {
        // build throws IllegalStateException until setLeap has been called; the city name and
        // offset may stay at their defaults.
        val leap = checkNotNull(leap) { "leap not set" }
        val warming = leap.isWarming
        var title = ErrorStrings.get(if (warming) "Sudden warming" else "Sudden cooling")
        if (cityName.isNotEmpty()) {
            title = "$cityName. $title"
        }
        // The offset passed to setTimeOffset moves the leap's GMT time to local time.
        val localTime = Clock.gmtToLocal(leap.time, timeOffset)
        val temp = UnitManager.formatValue("temperature", leap.temp, true)
        val previousTemp = UnitManager.formatValue("temperature", leap.previousTemp, true)
        val clockText = TimeFormatter.formatTime(TimeLocale.getCurrent(), localTime, false, true, false)
        val text = ErrorStrings.get("Tomorrow") + " " + clockText + ": " + temp +
            " (" + ErrorStrings.get("Today") + " " + previousTemp + ")"
        val icon = if (warming) android.R.drawable.arrow_up_float else android.R.drawable.arrow_down_float
        val color = if (warming) WARMING_COLOR else COOLING_COLOR
        // The timestamp is the build time, not the leap's time.
        return LeapNotificationData(title, text, icon, color, Clock.formatTime(localTime), System.currentTimeMillis())
    }

    companion object {
        const val WARMING_COLOR = 0xFFE53935.toInt()
        const val COOLING_COLOR = 0xFF1E88E5.toInt()
    }
}
