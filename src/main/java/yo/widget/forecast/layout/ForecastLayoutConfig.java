package yo.widget.forecast.layout;

import yo.widget.WidgetInfo;
import yo.widget.WidgetInstanceStore;

/**
 * The look of one forecast widget taken from the shared widget settings: text colour, icon set,
 * rounded top corners, and the background colour and opacity.
 */
public class ForecastLayoutConfig {
    public int widgetId;
    public int textColor;
    public String iconName;
    public boolean topRounded;
    public int backgroundColor;
    public float backgroundAlpha;

    public static ForecastLayoutConfig create(WidgetInstanceStore store, WidgetInfo info) {
        ForecastLayoutConfig config = new ForecastLayoutConfig();
        config.widgetId = info != null ? info.widgetId : -1;
        config.textColor = store.foregroundColor;
        config.iconName = store.getIconSetId();
        config.topRounded = store.roundedCorners;
        config.backgroundColor = store.backgroundColor;
        config.backgroundAlpha = store.getAlpha();
        return config;
    }
}
