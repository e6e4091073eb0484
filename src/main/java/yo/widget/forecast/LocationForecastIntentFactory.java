package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

/**
 * Makes the tap action of the location label of the forecast widget.
 */
public interface LocationForecastIntentFactory {
    PendingIntent create(int requestCode, boolean isStartActivity, LocationInfo info, long time);
}
