/*
 * Holds the list of live widget controllers, at most one per app widget id, and maps widget kinds
 * to their controller and provider classes. start fills the list once from the widget store and
 * prunes widgets the launcher no longer knows. registerWidget and onWidgetsDeleted add and drop
 * single widgets, keeping the store and the list in step. updateWidgets and refresh only ask
 * controllers to redraw when idle. dispose ends every controller and lets start run again.
 */
package yo.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.Logger;
import yo.host.Host;
import yo.lib.model.repository.Options;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetController;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetController;
import yo.widget.inspector.InspectorWidgetProvider;

/**
 * Keeps one running controller per placed widget: starts them from the widget store, adds a
 * widget when its configuration is saved and drops deleted ones.
 */
public class WidgetHost implements WidgetControllerFactory {
    /**
     * These kind numbers are stored in each WidgetInfo and its JSON. Type 5 and any unknown kind
     * fall back to the clock provider and controller.
     */
    public static final int TYPE_FORECAST = 3;
    public static final int TYPE_INSPECTOR = 4;
    public static final int TYPE_CLOCK = 5;
    public static final int TYPE_CLOCK_SMALL = 6;

    private final Application application;
    private final List<WidgetController> controllers = new ArrayList<>();
    /**
     * Set by start and cleared by dispose, so repeated onUpdate broadcasts start the controllers
     * only once.
     */
    private boolean started;

    public WidgetHost(Application application) {
        this.application = application;
    }

    private static WidgetInstanceStore getStore() {
        return Host.getInstance().getModel().getWidgetInstanceStore();
    }

    private static Class<?> getProviderClass(int widgetType) {
        switch (widgetType) {
            case TYPE_FORECAST:
                return ForecastWidgetProvider.class;
            case TYPE_INSPECTOR:
                return InspectorWidgetProvider.class;
            case TYPE_CLOCK_SMALL:
                return ClockSmallWidgetProvider.class;
            default:
                return ClockWidgetProvider.class;
        }
    }

    /**
     * Widgets the launcher no longer has are removed from the store.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        AppWidgetManager manager = AppWidgetManager.getInstance(application);
        WidgetInstanceStore store = getStore();
        // Iterates over a copy because removeWidgetInfo removes from the store's own list, which
        // would otherwise throw a ConcurrentModificationException partway through the loop.
        for (WidgetInfo info : new ArrayList<>(store.getWidgets())) {
            if (manager.getAppWidgetInfo(info.appWidgetId) == null) {
                Logger.info("WidgetHost", "start: removing stale widget " + info.appWidgetId);
                store.removeWidgetInfo(info.appWidgetId);
                continue;
            }
            startController(info);
        }
    }

    /**
     * Disposes any running controller with the same id before creating the new one, so a
     * re-registered widget does not end up with two controllers updating its views.
     */
    private WidgetController startController(WidgetInfo info) {
        WidgetController old = getController(info.appWidgetId);
        if (old != null) {
            controllers.remove(old);
            old.dispose();
        }
        WidgetController controller = createController(application, info.widgetType, info);
        controllers.add(controller);
        controller.start();
        return controller;
    }

    @Override
    public WidgetController createController(Context context, int widgetType, WidgetInfo info) {
        switch (widgetType) {
            case TYPE_FORECAST:
                return new ForecastWidgetController(context, info);
            case TYPE_INSPECTOR:
                return new InspectorWidgetController(context, info);
            default:
                // Type 6 also gets a clock controller here, even though getProviderClass gives it
                // a provider class of its own.
                return new ClockWidgetController(context, info);
        }
    }

    /**
     * The kind's minimal size from its appwidget-provider info, in dp.
     */
    @Override
    public WidgetSettings getDefaultOptions(Context context, int widgetType) {
        ComponentName component = new ComponentName(context, getProviderClass(widgetType));
        float density = context.getResources().getDisplayMetrics().density;
        for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(context).getInstalledProviders()) {
            if (component.equals(info.provider)) {
                // minWidth and minHeight are in pixels, and dividing by density converts them to
                // dp. For example, 330 px at density 3.0 gives 110 dp, and the int cast truncates
                // any fraction.
                int w = (int) (info.minWidth / density);
                int h = (int) (info.minHeight / density);
                return new WidgetSettings(w, h, w, h);
            }
        }
        // Fixed fallback size, used when the kind's provider is not among the installed providers.
        return new WidgetSettings(250, 110, 250, 110);
    }

    /**
     * Returns the live list itself, not a copy, so changes made through it bypass the store.
     */
    public List<WidgetController> getControllers() {
        return controllers;
    }

    public WidgetController getController(int appWidgetId) {
        for (WidgetController controller : controllers) {
            if (controller.getWidgetId() == appWidgetId) {
                return controller;
            }
        }
        return null;
    }

    /**
     * Saves the widget in the store and (re)starts its controller. An id no launcher placed (the
     * widget settings page's -100) only saves the shared look, as start() keeps no such widget.
     */
    public void registerWidget(int widgetType, int appWidgetId, String locationId, boolean showControls) {
        // Runs before the launcher check, so it happens for an unplaced id too.
        Options.getWrite().invalidate();
        if (AppWidgetManager.getInstance(application).getAppWidgetInfo(appWidgetId) == null) {
            return;
        }
        WidgetInfo info = new WidgetInfo(appWidgetId, widgetType, locationId);
        info.setShowControls(showControls);
        // addWidgetInfo replaces any entry with the same id, so saving a widget's configuration
        // again does not duplicate it.
        getStore().addWidgetInfo(info);
        startController(info);
    }

    public void onWidgetsDeleted(int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            WidgetController controller = getController(id);
            if (controller != null) {
                controllers.remove(controller);
                controller.dispose();
            }
            // Removed from the store even when no controller was running, for example when a
            // widget is deleted before start has run.
            getStore().removeWidgetInfo(id);
        }
        // Invalidated once after the whole batch rather than once per id.
        Options.getWrite().invalidate();
    }

    public void updateWidgets(int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            WidgetController controller = getController(id);
            if (controller != null) {
                controller.updateIfIdle();
            }
        }
    }

    /**
     * Redraws every widget (after a change of the shared look).
     */
    public void refresh() {
        for (WidgetController controller : controllers) {
            controller.updateIfIdle();
        }
    }

    public void dispose() {
        for (WidgetController controller : controllers) {
            controller.dispose();
        }
        controllers.clear();
        started = false;
    }
}
