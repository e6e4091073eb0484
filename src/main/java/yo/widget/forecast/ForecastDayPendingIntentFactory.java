package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

/**
 * Makes the tap action of a forecast day header.
 */
public interface ForecastDayPendingIntentFactory {
    PendingIntent create(int dayIndex, boolean isToday, LocationInfo info, long selectTime);
}
