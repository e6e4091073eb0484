package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;

import yo.host.Host;

/**
 * Provider of one widget kind; each system call waits for the host to load, then goes to the
 * host's widget controllers.
 */
public class BaseWidgetProvider extends AppWidgetProvider {
    protected final int widgetType;

    public BaseWidgetProvider(int widgetType) {
        this.widgetType = widgetType;
    }

    protected static void runWhenLoaded(BroadcastReceiver receiver, Runnable action) {
        BroadcastReceiver.PendingResult result = receiver.goAsync();
        Host.getInstance().startLoad(() -> {
            try {
                action.run();
            } finally {
                result.finish();
            }
        });
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        runWhenLoaded(this, () -> {
            WidgetHost host = Host.getInstance().getWidgetController();
            host.start();
            host.updateWidgets(appWidgetIds);
        });
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        runWhenLoaded(this, () -> {
            WidgetController controller = Host.getInstance().getWidgetController().getController(appWidgetId);
            if (controller != null) {
                controller.onOptionsChanged(newOptions);
                controller.updateIfIdle();
            }
        });
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        runWhenLoaded(this, () -> Host.getInstance().getWidgetController().onWidgetsDeleted(appWidgetIds));
    }
}
