/*
 * Builds SmallInspectorContent for one location from its MomentModel. createContent first copies
 * the background, shape and text colour from the public fields, then fills the icon, wind line,
 * feels-like line, temperature and optional click intent. layoutConfig must be set before
 * createContent, since both fill steps read it. handleIntent either selects the tapped location
 * and moment in the host's widget state or opens the location activity.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import lib.android.AndroidApp;
import lib.android.util.PathUtils;

import app.weather.PrecipitationAmounts;
import app.weather.Weather;
import app.weather.forecast.Wind;
import app.weather.forecast.WindDirection;
import app.widget.icon.IconWidgetHelper;

import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.Moment;
import rs.lib.mp.units.UnitManager;

import yo.app.R;
import yo.host.Host;
import yo.host.selection.DaySelection;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.widget.WidgetController;
import yo.widget.forecast.layout.ForecastLayoutConfig;
import yo.widget.forecast.layout.ForecastStyle;
import yo.widget.forecast.view.SmallWidgetContent;

public class SmallInspectorContentBuilder {
    private final Location2 locationInfo;
    private final MomentModel momentModel;
    private Context context = AndroidApp.getInstance().getContext();
    private boolean clickEnabled;

    public ForecastLayoutConfig layoutConfig;
    public ForecastStyle forecastStyle;
    public int backgroundColor;
    public float backgroundAlpha;

    public SmallInspectorContentBuilder(MomentModel momentModel, Location2 info) {
        this.locationInfo = info;
        this.momentModel = momentModel;
    }

    private int pickIcon(Weather weather, boolean isDay) {
        return new WeatherIconPicker().pickForDayTime(weather, isDay);
    }

    private void fillWeatherData(SmallInspectorContent content) {
        Weather weather = momentModel.weather;

        // The same check, weather available and not a thunderstorm, also gates the top and bottom
        // texts. When it fails they stay null and the layout keeps its own text.
        content.showWeatherIcon = weather.available && !weather.isThunderstorm();
        content.weatherIconName = layoutConfig.iconName;

        // The day flag given to the icon picker is whether the moment model's astro data is ready.
        boolean isDay = momentModel.isAstroReady();

        // The stored tint is the sum of the default icon value and the picked icon number.
        content.weatherIconTint = IconWidgetHelper.INSTANCE.getDefaultIcon() + pickIcon(weather, isDay);

        if (weather.available && !weather.isThunderstorm()) {
            String wind = formatWind(weather);
            if (wind != null) {
                content.topText = ErrorStrings.get("Wind") + " " + wind;
            }
        }

        if (weather.available && !weather.isThunderstorm()) {
            String description = PrecipitationAmounts.formatFeelsLike(weather);
            if (description != null) {
                content.bottomText = description;
            }
        }

        content.temperatureText = PrecipitationAmounts.formatTemperature(weather, false, true);

        // The update intent is always created, but it is attached only when clicks are enabled.
        // Otherwise clickIntent stays null.
        PendingIntent updatePendingIntent = WidgetController.createUpdatePendingIntent(context, layoutConfig.widgetId, locationInfo.getId(), 7);
        if (isClickEnabled()) {
            content.clickIntent = updatePendingIntent;
        }
    }

    private void fillLayout(SmallInspectorContent content) {
        content.backgroundColor = backgroundColor;
        content.backgroundAlpha = backgroundAlpha;
        content.backgroundResId = layoutConfig.topRounded ? R.drawable.small_widget_top_rounded_background : R.drawable.small_widget_square_background;
        content.textColor = layoutConfig.textColor;
    }

    /**
     * Returns null when the speed is NaN. Signs are dropped with abs, and gusts are appended only
     * when they differ from the speed by more than 0.01. Example: speed 5 and gusts 8 give the two
     * formatted values joined by "-", then the unit symbol, then either the localized "Variable"
     * or the formatted direction in parentheses.
     */
    protected String formatWind(Weather weather) {
        Wind wind = weather.wind;
        float speed = wind.speed.getValue();
        if (Float.isNaN(speed)) {
            return null;
        }
        String text = UnitManager.formatValue("wind_speed", Math.abs(speed), false);
        float gusts = wind.gusts.getValue();
        if (!Float.isNaN(gusts) && Math.abs(Math.abs(speed) - Math.abs(gusts)) > 0.01) {
            text += "-" + UnitManager.formatValue("wind_speed", Math.abs(gusts), false);
        }
        String speedUnit = UnitManager.getSymbol(UnitManager.getSystem().getUnit("wind_speed"));
        text += " " + speedUnit;

        WindDirection windDirection = wind.direction;
        // A variable direction takes precedence over the numeric value, and a NaN direction adds
        // nothing.
        if (windDirection.variable) {
            text += " " + ErrorStrings.get("Variable");
        } else {
            float direction = windDirection.getValue();
            if (!Float.isNaN(direction)) {
                text += " (" + PrecipitationAmounts.formatDirection(direction, true, false) + ")";
            }
        }
        return text;
    }

    public SmallWidgetContent createContent() {
        SmallInspectorContent content = new SmallInspectorContent();
        fillLayout(content);
        fillWeatherData(content);
        return content;
    }

    /**
     * Does nothing without a moment model or a locationId extra. If shouldRefresh changed the
     * selection, the tap ends there. Otherwise the location activity opens for this builder's
     * location.
     */
    public void handleIntent(Intent intent) {
        if (this.momentModel == null) {
            return;
        }
        String locationId = intent.getExtras().getString("locationId");
        if (locationId == null) {
            return;
        }
        if (shouldRefresh(locationId)) {
            return;
        }
        WidgetController.openLocationActivity(this.context, this.locationInfo.getId(), null, null);
    }

    public void onResize(int w, int h, boolean isLandscape) {
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    // Selects the location and moment in the widget state unless they are already selected.
    protected boolean shouldRefresh(String locationId) {
        Host host = Host.getInstance();
        // When the host is not paused, nothing is selected and handleIntent goes on to open the
        // activity.
        if (!host.isPaused()) {
            return false;
        }
        DaySelection state = host.getWidgetState();
        Moment moment = this.momentModel.moment;
        LocationManager info = host.getModel().getLocationManager();

        String currentId = state.getLocationId();
        // The stored id is also resolved, so a tap matches either the stored id or its resolved
        // form.
        String home = info.resolveId(currentId);

        // Selection happens when the moment differs or the tapped id matches neither form.
        // Example: paused host, equal moment and currentId equal to locationId gives false, so the
        // activity opens.
        if (!state.getMoment().equals(moment)
                || (!PathUtils.equal(currentId, locationId) && !PathUtils.equal(home, locationId))) {
            state.select(locationId, moment);
            return true;
        }
        return false;
    }
}
