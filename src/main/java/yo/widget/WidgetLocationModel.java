package yo.widget;

import yo.host.Host;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * The location a widget shows ("#home" follows the home location) with its moment model (local
 * time and weather). The widget's location settings are read through it too.
 */
public class WidgetLocationModel {
    private final WidgetInfo info;
    private Location2 location;
    private MomentModel momentModel;
    private final WeatherIconPicker dayTimePicker = new WeatherIconPicker();

    public WidgetLocationModel(WidgetInfo info) {
        this.info = info;
        location = new Location2(Host.getInstance().getModel().getLocationManager(), "widget" + info.widgetId);
        location.select(info.locationId);
        momentModel = new MomentModel(location, "Widget moment model, id=" + info.widgetId);
    }

    public WidgetInfo getWidgetInfo() {
        return info;
    }

    public WidgetInfo getInfo() {
        return info;
    }

    public Location2 getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    /**
     * The moment model: its location and current weather.
     */
    public MomentModel getSession() {
        return momentModel;
    }

    public WidgetLocationModel getLocationSettings() {
        return this;
    }

    /**
     * The id the widget's location resolves to now ("#home" gives the home location's id).
     */
    public String getCurrentLocationId() {
        return location.getResolvedId();
    }

    /**
     * The configured id ("#home" or a location id) resolved to a location id.
     */
    public String getDefaultLocationId() {
        return location.getLocationManager().resolveId(location.getId());
    }

    public WeatherIconPicker getDayTimePicker() {
        return dayTimePicker;
    }

    public void dispose() {
        momentModel.dispose();
        momentModel = null;
        location.dispose();
        location = null;
    }
}
