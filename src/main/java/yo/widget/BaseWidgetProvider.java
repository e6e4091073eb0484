package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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

    /**
     * A receiver called directly (not from a delivered broadcast) has no pending result to hold.
     */
    protected static void runWhenLoaded(BroadcastReceiver receiver, Runnable action) {
        BroadcastReceiver.PendingResult result = receiver.goAsync();
        Host.getInstance().startLoad(() -> {
            try {
                action.run();
            } finally {
                if (result != null) {
                    result.finish();
                }
            }
        });
    }

    /**
     * A tap on an item inside a widget (a broadcast with "extra_item_id") goes to that widget's
     * controller; everything else is the usual provider dispatch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && intent.hasExtra("extra_item_id")) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            runWhenLoaded(this, () -> {
                WidgetController controller = Host.getInstance().getWidgetController().getController(widgetId);
                if (controller != null) {
                    controller.onIntentReceived(intent);
                }
            });
            return;
        }
        super.onReceive(context, intent);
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
