package yo.widget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

/**
 * Size of a placed widget in dp, read from the app widget options. In portrait the widget is
 * minWidth wide and maxHeight tall, in landscape maxWidth wide and minHeight tall.
 */
public class WidgetSettings {
    public int minWidth;
    public int minHeight;
    public int maxWidth;
    public int maxHeight;
    public int portraitWidth;
    public int portraitHeight;
    public int landscapeWidth;
    public int landscapeHeight;

    public WidgetSettings(Bundle options) {
        if (options != null) {
            setSize(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
        }
    }

    public WidgetSettings(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        setSize(minWidth, minHeight, maxWidth, maxHeight);
    }

    private void setSize(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.portraitWidth = minWidth;
        this.portraitHeight = maxHeight;
        this.landscapeWidth = maxWidth;
        this.landscapeHeight = minHeight;
    }

    public WidgetSettings copy() {
        return new WidgetSettings(minWidth, minHeight, maxWidth, maxHeight);
    }

    /**
     * False when the launcher gave no size.
     */
    public boolean isValid() {
        return minWidth > 0 && minHeight > 0 && maxWidth > 0 && maxHeight > 0;
    }

    @Override
    public String toString() {
        return "WidgetSettings(min=" + minWidth + "x" + minHeight + ", max=" + maxWidth + "x" + maxHeight + ")";
    }
}
