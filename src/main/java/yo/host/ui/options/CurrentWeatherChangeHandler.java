/*
 * Adapts a one-argument Kotlin callback to WeatherSettingsActivity: it casts the value to an
 * AlertMessage and passes it to onConfirmRequest.
 */
package yo.host.ui.options;

import kotlin.jvm.functions.Function1;

import yo.host.ui.landscape.menu.action.AlertMessage;

public final class CurrentWeatherChangeHandler implements Function1 {
    public final WeatherSettingsActivity activity;

    public CurrentWeatherChangeHandler(WeatherSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        this.activity.onConfirmRequest((AlertMessage)value);
        return null;
    }
}
