package yo.widget;

import android.widget.RemoteViews;

import app.widget.remote.RemoteViewsHelper;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import yo.app.R;
import yo.lib.mp.model.location.weather.CurrentWeatherLoader;

/**
 * Shows on a widget that its weather is being loaded in the background: while the current
 * weather load of the widget's location runs, the refresh icon is dimmed as during a manual
 * refresh. A started load redraws the widget.
 */
public class WidgetViewState {
    private final WidgetController controller;
    private CurrentWeatherLoader loader;
    private final LibEventListener<LibEvent> loadListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            controller.updateIfIdle();
        }
    };

    public WidgetViewState(WidgetController controller) {
        this.controller = controller;
    }

    public void start() {
        this.loader = this.controller.getLocationModel().getLocation().weather.current;
        this.loader.onTaskLaunch.add(this.loadListener);
    }

    public void bindViews(RemoteViews views) {
        if (this.loader == null || !this.loader.isRunning()) {
            return;
        }
        // 51 of 255 is the alpha of the refresh icon while refreshing.
        RemoteViewsHelper.setAlpha(views, R.id.iv_refresh, 51);
    }

    public void dispose() {
        if (this.loader != null) {
            this.loader.onTaskLaunch.remove(this.loadListener);
            this.loader = null;
        }
    }
}
