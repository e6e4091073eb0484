package yo.widget.forecast;

import android.widget.RemoteViews;

/**
 * Lets the widget that hosts a forecast view add its own buttons to the built views.
 */
public interface ForecastViewListener {
    void configureRemoteViews(RemoteViews views);
}
