/*
 * Adapts the forecast settings activity to a no-argument Kotlin function whose every call forwards
 * to the activity's onCloseClicked and returns null.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function0;

public final class ForecastSettingsInvoker implements Function0 {
    public final ForecastWeatherSettingsActivity activity;

    public ForecastSettingsInvoker(ForecastWeatherSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        this.activity.onCloseClicked();
        return null;
    }
}
