/*
 * Adapts the forecast settings activity to a one-argument Kotlin function: each call casts its
 * argument to an AlertMessage, passes it to the activity's onShowDialog and returns null.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;

import yo.host.ui.landscape.menu.action.AlertMessage;

public final class ForecastSettingsConsumer implements Function1 {
    public final ForecastWeatherSettingsActivity activity;

    public ForecastSettingsConsumer(ForecastWeatherSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object message) {
        this.activity.onShowDialog((AlertMessage) message);
        return null;
    }
}
