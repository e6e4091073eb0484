/*
 * Builds the localized day-length, sunrise and sunset strings for a moment's day. Each one is a
 * translated label followed by a value, or by the lowercased translation of "Absent". Each reads
 * the day's rise/set data and throws through checkNotNull if that data is missing.
 */
package yo.lib.mp.model.location.moment

import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.time.Clock
import rs.lib.mp.time.TimeFormatter
import rs.lib.mp.time.TimeLocale
import rs.lib.mp.time.TimeUtils

/**
 * Localized labels for day length, sunrise and sunset
 */
object MomentLabels {
    @JvmStatic
    fun describeDayLength(momentModel: MomentModel): String {
        var sunrise: Long
        var sunset: Long
        val momentDay = momentModel.day
        val riseSet = checkNotNull(momentDay.sunRiseSet)
        sunrise = riseSet.getSunrise()
        sunset = riseSet.getSunset()
        val localeTranslator = ErrorStrings
        val size = localeTranslator.translate("Day Length")
        val value: String
        // A NaN sunrise or sunset counts as absent here, for example during polar day or night.
        if (Clock.isNaN(sunrise) || Clock.isNaN(sunset)) {
            value = localeTranslator.translate("Absent").lowercase()
        } else {
            val sunriseMinutes = Clock.getHours(sunrise) * 60 + Clock.getMinutes(sunrise)
            val sunsetMinutes = Clock.getHours(sunset) * 60 + Clock.getMinutes(sunset)
            // Works on minutes of the day so the length wraps past midnight. For sunrise 6:30
            // (390) and sunset 20:15 (1215): (1215+1440-390)%1440=825, and 825/60 gives 13.75
            // hours. For sunrise 22:00 (1320) and sunset 2:00 (120): 240 minutes, or 4 hours.
            value = TimeUtils.formatHours((sunsetMinutes + 24.0f * 60 - sunriseMinutes) % (24.0f * 60) / 60.0f)
        }
        return "$size $value"
    }

    @JvmStatic
    fun describeSunrise(momentModel: MomentModel): String {
        var sunrise = checkNotNull(momentModel.day.sunRiseSet).getSunrise()
        val value: String
        // Only a zero timestamp counts as absent in this method and in describeSunset.
        if (sunrise == 0L) {
            value = ErrorStrings.translate("Absent").lowercase()
        } else {
            value = TimeFormatter.formatTime(TimeLocale.getCurrent(), sunrise, false, true, false)
        }
        return ErrorStrings.translate("Sunrise") + " " + value
    }

    @JvmStatic
    fun describeSunset(momentModel: MomentModel): String {
        var sunset = checkNotNull(momentModel.day.sunRiseSet).getSunset()
        val value: String
        if (sunset == 0L) {
            value = ErrorStrings.translate("Absent").lowercase()
        } else {
            value = TimeFormatter.formatTime(TimeLocale.getCurrent(), sunset, false, true, false)
        }
        return ErrorStrings.translate("Sunset") + " " + value
    }
}
