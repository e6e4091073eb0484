/*
 * Classifies an interval's precipitation in mm into four fixed levels and holds static helpers
 * that turn a Weather's values into display text. The helpers pass raw values to UnitManager for
 * conversion and unit text, localize words through ErrorStrings, and build longer forms from
 * shorter ones: the describe methods prefix a localized label, while format(Weather, boolean) and
 * formatWeather join temperature and description. No instance state is shared; the four constants
 * are the only instances, since the constructor is private.
 */
package app.weather;

import kotlin.math.MathKt;

import app.weather.entity.FloatEntity;
import app.weather.forecast.PrecipitationData;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.units.UnitManager;

/**
 * Precipitation amount class of a forecast interval, from the amount in mm: none, light (below 2.5),
 * moderate (below 7.6) or heavy. Also the text forms of weather values in the user's units (the
 * values are held in Celsius, m/s, mbar, meters, percent and mm). Missing values give "?".
 */
public final class PrecipitationAmounts {
    /**
     * Levels run from 0 to 3 in rising order of amount.
     */
    public static final PrecipitationAmounts NONE = new PrecipitationAmounts(0, "none");
    public static final PrecipitationAmounts LIGHT = new PrecipitationAmounts(1, "light");
    public static final PrecipitationAmounts MODERATE = new PrecipitationAmounts(2, "moderate");
    public static final PrecipitationAmounts HEAVY = new PrecipitationAmounts(3, "heavy");

    public final int level;
    public final String name;

    private PrecipitationAmounts(int level, String name) {
        this.level = level;
        this.name = name;
    }

    public static PrecipitationAmounts of(float amountMm) {
        // NaN, zero and negative amounts all count as none; e.g. 3.0 mm passes the 2.5 test and
        // stops at 7.6, giving MODERATE, while exactly 7.6 is HEAVY.
        if (Float.isNaN(amountMm) || amountMm <= 0.0f) {
            return NONE;
        }
        if (amountMm < 2.5f) {
            return LIGHT;
        }
        if (amountMm < 7.6f) {
            return MODERATE;
        }
        return HEAVY;
    }

    /**
     * Orders amounts in mm; NaN counts as less than any number.
     */
    public static int compare(float a, float b) {
        // NaN is checked first because Float.compare would rank NaN above every number; two NaNs
        // compare equal.
        if (Float.isNaN(a)) {
            return Float.isNaN(b) ? 0 : -1;
        }
        if (Float.isNaN(b)) {
            return 1;
        }
        return Float.compare(a, b);
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Both arrays are indexed by 45-degree sector starting at north and going clockwise, so their
     * orders must match.
     */
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final String[] DIRECTION_NAMES = {"North", "North-East", "East", "South-East", "South", "South-West", "West", "North-West"};

    /**
     * E.g. "+5°C", or "-3" without the unit; withSign puts "+" before positive values.
     */
    public static String formatTemperature(Weather weather, boolean withSign, boolean withUnit) {
        return formatTemperatureValue(weather.temperature.getValue(), withSign, withUnit);
    }

    public static String formatTemperatureValue(float celsius, boolean withSign, boolean withUnit) {
        // UnitManager converts from Celsius and formats; withUnit decides whether the unit is
        // included.
        String text = UnitManager.formatValue("temperature", celsius, withUnit);
        // The sign test uses the value in the user's unit: 0.3 °C shown in Celsius gets no plus
        // sign, while the same value in Fahrenheit (about 32.5) does, and NaN never gets one.
        if (withSign && !Float.isNaN(celsius) && UnitManager.convert("temperature", celsius) >= 0.5f) {
            text = "+" + text;
        }
        return text;
    }

    public static String formatFeelsLike(Weather weather) {
        return formatTemperatureValue(weather.feelsLike.getValue(), false, true);
    }

    public static String describeFeelsLike(Weather weather) {
        return ErrorStrings.get("Feels like") + " " + formatFeelsLike(weather);
    }

    public static String formatDewPoint(Weather weather) {
        return formatTemperatureValue(weather.getDewPoint().getValue(), false, true);
    }

    public static String describeDewPoint(Weather weather) {
        return ErrorStrings.get("Dew point") + " " + formatDewPoint(weather);
    }

    /**
     * "Calm" for calm wind, else e.g. "5 m/s".
     */
    public static String formatWindSpeed(Weather weather) {
        // Calm wind is reported by its flag, not by a zero speed.
        if (weather.wind.speed.calm) {
            return ErrorStrings.get("Calm");
        }
        return UnitManager.formatValue("wind_speed", weather.wind.speed.getValue(), true);
    }

    public static String formatWindDirection(Weather weather) {
        if (weather.wind.direction.variable) {
            return ErrorStrings.get("Variable");
        }
        return formatDirection(weather.wind.direction.getValue(), false, false);
    }

    /**
     * Compass point of the direction the wind blows from, in degrees: "N", "NE" ...; long gives
     * the name ("North-East"). withDegrees appends e.g. " (45°)". NaN gives "?".
     */
    public static String formatDirection(float degrees, boolean isLong, boolean withDegrees) {
        if (Float.isNaN(degrees)) {
            return "?";
        }
        // Normalizes to 0..360 even for negative input, divides into 45-degree sectors and rounds;
        // the final modulo folds the 360 end back to north. E.g. 350 gives 7.78, rounds to 8 and
        // wraps to 0, "N"; -45 becomes 315, index 7, "NW".
        int index = MathKt.roundToInt(((degrees % 360.0f) + 360.0f) % 360.0f / 45.0f) % 8;
        String text = isLong ? ErrorStrings.get(DIRECTION_NAMES[index]) : ErrorStrings.get(DIRECTIONS[index]);
        if (withDegrees) {
            // The degrees shown are the rounded raw input, not the normalized value, so -45 prints
            // "(-45°)".
            text = text + " (" + MathKt.roundToInt(degrees) + "°)";
        }
        return text;
    }

    public static String describeWindDirection(float degrees, boolean isLong, boolean withDegrees) {
        return formatDirection(degrees, isLong, withDegrees);
    }

    public static String formatHumidity(Weather weather) {
        float h = weather.humidity.getValue();
        // Humidity is rounded to a whole percent.
        return Float.isNaN(h) ? "?" : MathKt.roundToInt(h) + "%";
    }

    public static String describeHumidity(Weather weather) {
        return ErrorStrings.get("Humidity") + " " + formatHumidity(weather);
    }

    public static String formatPressure(Weather weather) {
        return UnitManager.formatValue("pressure", weather.pressure.getValue(), true);
    }

    /**
     * Visibility in km or miles, e.g. "10 km".
     */
    public static String formatVisibility(Weather weather) {
        // Visibility is passed in meters; UnitManager picks the distance unit.
        return UnitManager.formatValue("distance", weather.visibility.getMeters(), true);
    }

    /**
     * Water temperature, e.g. "18°C".
     */
    public static String formatWater(Weather weather, FloatEntity temperature, boolean withSign, boolean withUnit) {
        return formatTemperatureValue(temperature.getValue(), withSign, true);
    }

    public static String formatAmount(Weather weather, FloatEntity temperature, boolean withSign, boolean withUnit) {
        return formatWater(weather, temperature, withSign, withUnit);
    }

    /**
     * The provider's description, else one made from clouds and precipitation.
     */
    public static String formatDescription(Weather weather) {
        // Order of precedence: provider text, then thunderstorm, then the kind of any
        // precipitation (snow, hail, else rain), then the cloud id; "fair" and "mostlyCloudy"
        // share the partly cloudy label, and anything else gives "?".
        String description = weather.sky.description.getValue();
        if (description != null) {
            return description;
        }
        PrecipitationData p = weather.sky.precipitation;
        if (weather.sky.thunderstorm.isActive()) {
            return ErrorStrings.get("Thunderstorm");
        }
        if (p.hasData()) {
            if (p.isSnow()) {
                return ErrorStrings.get("Snow");
            }
            if (p.isHail()) {
                return ErrorStrings.get("Hail");
            }
            return ErrorStrings.get("Rain");
        }
        String clouds = weather.sky.clouds.getValue();
        if ("overcast".equals(clouds)) {
            return ErrorStrings.get("Overcast");
        }
        if ("partlyCloudy".equals(clouds) || "fair".equals(clouds) || "mostlyCloudy".equals(clouds)) {
            return ErrorStrings.get("Partly cloudy");
        }
        if ("clear".equals(clouds)) {
            return ErrorStrings.get("Clear");
        }
        return "?";
    }

    public static String describe(Weather weather) {
        return formatDescription(weather);
    }

    /**
     * Temperature and description, e.g. "+5°C, Partly cloudy".
     */
    public static String formatWeather(Weather weather, boolean isDay) {
        // The temperature always carries sign and unit; the description comes from
        // formatDescription, so it may be "?".
        return formatTemperature(weather, true, true) + ", " + formatDescription(weather);
    }

    public static String format(Weather weather) {
        return formatTemperature(weather, true, true);
    }

    public static String format(Weather weather, boolean withDescription) {
        return withDescription ? formatWeather(weather, true) : format(weather);
    }

    /**
     * Local time of day, e.g. "14:05".
     */
    public static String formatTime(long timeMs) {
        return Clock.formatTime(timeMs);
    }

    /**
     * How long ago the weather was observed, e.g. "5 min ago"; "?" when unknown.
     */
    public static String formatUpdateTime(Weather weather, long nowMs) {
        // A zero update time means the observation time is unknown.
        long observed = weather.updateTime.timeMillis;
        if (observed == 0L) {
            return "?";
        }
        // Whole minutes, clamped at zero so a future observation time reads "0 min ago"; from 60
        // minutes on the text switches to whole hours, e.g. 150 minutes gives "2 h ago".
        long minutes = Math.max(0L, (nowMs - observed) / 60000L);
        if (minutes < 60L) {
            return minutes + " " + ErrorStrings.get("min") + " " + ErrorStrings.get("ago");
        }
        return (minutes / 60L) + " " + ErrorStrings.get("h") + " " + ErrorStrings.get("ago");
    }
}
