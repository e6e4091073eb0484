package yo.widget.small;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import yo.host.Host;
import yo.widget.BaseWidgetProvider;
import yo.widget.WidgetController;

/**
 * Receives the widgets' own taps: a tap on a widget (APPWIDGET_UPDATE with a "locationId") opens
 * the app at that location and date; "yo.widget.ACTION_REFRESH" reloads the widget's weather.
 */
public class NanoWidgetProvider extends BaseWidgetProvider {
    public static final String ACTION_REFRESH = "yo.widget.ACTION_REFRESH";

    public NanoWidgetProvider() {
        super(0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REFRESH.equals(action)) {
            int widgetId = intent.getIntExtra("extra_widget_id", -1);
            runWhenLoaded(this, () -> {
                WidgetController controller = Host.getInstance().getWidgetController().getController(widgetId);
                if (controller != null) {
                    controller.refreshWeather();
                }
            });
            return;
        }
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) && intent.hasExtra("locationId")) {
            WidgetController.openLocationActivity(context, intent.getStringExtra("locationId"), intent.getStringExtra("date"), null);
            return;
        }
        super.onReceive(context, intent);
    }
}
