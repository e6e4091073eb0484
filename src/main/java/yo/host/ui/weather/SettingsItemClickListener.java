/*
 * Adapts an activity to a one-argument function by passing the item index to onItemSelected.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;

public final class SettingsItemClickListener implements Function1 {
    public final ForecastWeatherLocationSettingsActivity activity;

    public SettingsItemClickListener(ForecastWeatherLocationSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object itemIndex) {
        // The argument must be an Integer, and null is returned in place of Unit.
        this.activity.onItemSelected((Integer)itemIndex);
        return null;
    }
}
