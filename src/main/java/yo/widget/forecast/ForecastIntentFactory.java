package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

/**
 * Makes the tap action of a forecast item of the forecast widget.
 */
public interface ForecastIntentFactory {
    PendingIntent create(int requestCode, boolean isStartActivity, LocationInfo info, long time);
}
