package yo.widget;

import android.content.Context;

/**
 * Makes the controller for a widget kind and tells the kind's default size.
 */
public interface WidgetControllerFactory {
    WidgetController createController(Context context, int widgetType, WidgetInfo info);

    WidgetSettings getDefaultOptions(Context context, int widgetType);
}
