package yo.widget;

import android.widget.RemoteViews;

/**
 * Fills widget views that API levels below 17 cannot update by themselves (no TextClock); the
 * subclass keeps them current between start and stop.
 */
public abstract class LegacyViewUpdater {
    protected final WidgetController controller;

    public LegacyViewUpdater(WidgetController controller) {
        this.controller = controller;
    }

    public void start() {
        startUpdates();
    }

    public void stop() {
        stopUpdates();
    }

    public void update(RemoteViews views) {
        onUpdate(views);
    }

    protected void setText(RemoteViews views, int viewId, String text) {
        controller.setTextAndColor(views, viewId, text);
    }

    protected abstract void startUpdates();

    protected abstract void stopUpdates();

    protected abstract void onUpdate(RemoteViews views);
}
