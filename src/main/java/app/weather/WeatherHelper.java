/*
 * Ranks weather by severity to pick the most severe of several forecast intervals. A thunderstorm
 * ranks 3, hail or rain ranks 2, and anything else ranks 1. mostSevere scans the list once and
 * replaces its current pick with a later interval that ranks higher. It also replaces the pick
 * with a later interval of equal rank when the pick has precipitation and a smaller amount by
 * PrecipitationAmounts.compare.
 */
package app.weather;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class WeatherHelper {
    public static final WeatherHelper INSTANCE = new WeatherHelper();

    private WeatherHelper() {
    }

    public static final int precipitationLevel(String precipitation) {
        // Snow, no precipitation and a null type all give 1, so dry weather and snow tie.
        return Intrinsics.areEqual(precipitation, "hail") || Intrinsics.areEqual(precipitation, "rain") ? 2 : 1;
    }

    private final int severityOf(Weather weather) {
        return weather.sky.thunderstorm.isActive() ? 3 : precipitationLevel(weather.sky.precipitation.type);
    }

    /**
     * Throws on an empty list. Otherwise ties keep the earlier interval; for example, severities
     * 2, 3, 3 return the second interval.
     */
    public static final ForecastInterval mostSevere(List<ForecastInterval> intervals) {
        Intrinsics.checkNotNullParameter(intervals, "intervals");
        ForecastInterval forecastInterval = null;
        if (!(!intervals.isEmpty())) {
            throw new IllegalStateException("List empty");
        }
        if (intervals.size() == 1) {
            return intervals.get(0);
        }
        int size = intervals.size();
        int index = 0;
        while (true) {
            int next = index + 1;
            ForecastInterval candidate = intervals.get(index);
            if (forecastInterval != null) {
                int currentSeverity = INSTANCE.severityOf(forecastInterval.weather());
                int candidateSeverity = INSTANCE.severityOf(candidate.weather());
                boolean hasPrecipitation = false;
                // Only the current pick's precipitation is checked here; the amount comparison
                // then decides between intervals of equal rank.
                if (forecastInterval.weather().sky.precipitation.isRaining() || forecastInterval.weather().sky.precipitation.isSnowing() || forecastInterval.weather().sky.precipitation.isHail()) {
                    hasPrecipitation = true;
                }
                if (candidateSeverity == currentSeverity && hasPrecipitation && PrecipitationAmounts.compare(forecastInterval.weather().sky.precipitation.amount, candidate.weather().sky.precipitation.amount) < 0) {
                    forecastInterval = candidate;
                }
                if (candidateSeverity > currentSeverity) {
                    forecastInterval = candidate;
                }
            } else {
                forecastInterval = candidate;
            }
            if (next >= size) {
                break;
            }
            index = next;
        }
        Intrinsics.checkNotNull(forecastInterval);
        return forecastInterval;
    }
}
