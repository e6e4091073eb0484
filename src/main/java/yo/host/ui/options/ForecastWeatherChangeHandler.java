/*
 * Adapts a one-argument Kotlin callback to WeatherSettingsActivity: it casts the value to an
 * AlertMessage and passes it to onMessageRequest.
 */
package yo.host.ui.options;

import kotlin.jvm.functions.Function1;

import yo.host.ui.landscape.menu.action.AlertMessage;

public final class ForecastWeatherChangeHandler implements Function1 {
    public final WeatherSettingsActivity activity;

    public ForecastWeatherChangeHandler(WeatherSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        this.activity.onMessageRequest((AlertMessage)value);
        return null;
    }
}
