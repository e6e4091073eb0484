/*
 * Fixed map from the six weather ids handled by WeatherData to English names, which getDisplayName
 * passes to ErrorStrings.get as keys.
 */
package app.weather;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class WeatherDisplayNames {
    private static final Map<String, String> DISPLAY_NAMES;

    static {
        DISPLAY_NAMES = MapsKt.mapOf(
                TuplesKt.to("rain", "Rain"),
                TuplesKt.to("overcast", "Overcast"),
                TuplesKt.to("partlyCloudy", "Partly Cloudy"),
                TuplesKt.to("clear", "Clear"),
                TuplesKt.to("thunderstorm", "Thunderstorm"),
                TuplesKt.to("snow", "Snow")
        );
    }

    public static final Map getDisplayNames() {
        return DISPLAY_NAMES;
    }
}
