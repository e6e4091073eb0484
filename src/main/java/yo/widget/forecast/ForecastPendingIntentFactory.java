package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

/**
 * Makes the tap action of a forecast cell (one day or hour).
 */
public interface ForecastPendingIntentFactory {
    PendingIntent create(int dayIndex, boolean isToday, LocationInfo info, long selectTime);
}
