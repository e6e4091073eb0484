/*
 * Runs one inspector home-screen widget. Orientation changes, moment-model events and widget-state
 * location changes each end in updateIfIdle. The constructor adds the orientation listener,
 * onStart adds the moment-model and widget-state listeners and starts the view state, and
 * onDispose removes all three and drops the view state. updateViews gets RemoteViews from
 * buildViews, which picks a layout by width and bold setting and fills weather, wind, pressure,
 * sun times and button visibility. It then attaches the click intents and pushes the views to
 * AppWidgetManager under this widget's id.
 */
package yo.widget.inspector;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.mp.Logger;
import lib.android.util.PathUtils;
import lib.android.ui.util.UnitConverter;

import app.weather.PrecipitationAmounts;
import app.weather.Weather;
import app.widget.remote.RemoteViewsHelper;

import rs.lib.mp.Flags;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.app.R;
import yo.host.Host;
import yo.host.LocationChangeEvent;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.moment.MomentLabels;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;
import yo.widget.WidgetViewState;
import yo.widget.clock.layout.ClockViewParams;
import yo.widget.clock.layout.TemperatureLayout;

public class InspectorWidgetController extends WidgetController {

    /**
     * The listeners are held in fields so that onDispose can remove the same instances that were
     * added.
     */
    private final Host.OrientationListener settingsListener = isPortrait -> onSettingsChanged(isPortrait);
    private WidgetViewState viewState;
    private LibEventListener updateListener = (LibEventListener<LibEvent>) e -> onEventChanged(e);
    private LibEventListener locationChangeListener3 = (LibEventListener<LibEvent>) e -> onLocationChanged(e);

    public InspectorWidgetController(Context context, WidgetInfo info) {
        super(context, info, "InspectorWidgetController");

        this.viewState = new WidgetViewState(this);
        Host.getInstance().addOrientationListener(this.settingsListener);
    }

    private void onSettingsChanged(boolean isPortrait) {
        updateIfIdle();
    }

    private void onEventChanged(LibEvent e) {
        updateIfIdle();
    }

    /**
     * A change applies to this widget only when the event's id equals the location's own id or its
     * resolved id. In that case the moment model takes the new moment and is invalidated and
     * restarted. updateIfIdle runs either way.
     */
    private void onLocationChanged(LibEvent e) {
        LocationChangeEvent event = (LocationChangeEvent)e;
        if (PathUtils.equal(this.locationModel.getLocation().getId(), event.locationId) || PathUtils.equal(this.locationModel.getLocation().getResolvedId(), event.locationId)) {
            MomentModel momentModel = this.locationModel.getMomentModel();
            momentModel.moment.setMoment(event.value);
            momentModel.invalidate();
            momentModel.start();
        }
        updateIfIdle();
    }

    @Override
    public void onOptionsChanged(Bundle bundle) {
        super.onOptionsChanged(bundle);
        updateIfIdle();
    }

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);

        // The app is opened only when a location model exists, the controller is active and the
        // intent carries a locationId extra.
        if (this.locationModel == null) {
            return;
        }
        if (!isActive()) {
            return;
        }
        String locationId = intent.getExtras().getString("locationId");
        if (locationId == null) {
            return;
        }
        openApp();

    }

    /**
     * Returns null when no LocationInfo exists for the resolved location id. updateViews then
     * skips the update and leaves the widget as it was.
     */
    @Override
    public RemoteViews buildViews() {
        Bundle bundle = getWidgetOptions();
        WidgetSettings widgetSettings = new WidgetSettings(bundle);
        Configuration configuration = context.getResources().getConfiguration();
        // The width and height picked below follow from this flag.
        boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Widths and heights come from the widget options in dp, and the current orientation picks
        // the portrait or landscape pair.
        int minWidth = isPortrait ? widgetSettings.portraitWidth : widgetSettings.landscapeWidth;
        int minHeight = isPortrait ? widgetSettings.portraitHeight : widgetSettings.landscapeHeight;
        // At 145 dp or wider the _145 layouts are used.
        boolean large = minWidth >= 145;
        int minWidthPx = UnitConverter.dpToPx(context, minWidth);
        int minHeightPx = UnitConverter.dpToPx(context, minHeight);

        boolean boldText;
        int layoutId = yo.app.R.layout.inspector_widget_layout;
        RemoteViews view;
        // A width of 0 means no size was reported. The plain layout is then used with the bold
        // setting ignored, and line4 keeps the layout's own visibility.
        if (minWidth > 0) {
            boldText = getSettings().boldFont;
            if (boldText) {
                layoutId = yo.app.R.layout.inspector_widget_layout_bold;
            }
            if (large) {
                layoutId = yo.app.R.layout.inspector_widget_layout_145;
                if (boldText) {
                    layoutId = yo.app.R.layout.inspector_widget_layout_145_bold;
                }
            }
            view = new RemoteViews(context.getPackageName(), layoutId);
            boolean showLine4;
            // Example: 150 dp is large but not over 160, so line4 is GONE. 130 dp is not large and
            // is over 125, so line4 is VISIBLE.
            if (large) {
                showLine4 = minWidth > 160;
            } else {
                showLine4 = minWidth > 125;
            }
            view.setViewVisibility(R.id.line4, showLine4 ? View.VISIBLE : View.GONE);
        } else {
            view = new RemoteViews(context.getPackageName(), yo.app.R.layout.inspector_widget_layout);
        }
        updateBackground(view, R.id.widget_background);

        String locationId = locationModel.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.requireInfo(locationId);
        if (info == null) {
            Logger.log("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }
        MomentModel momentModel = locationModel.getMomentModel();
        Weather weather = momentModel.weather;

        setTextAndColor(view, R.id.location_name, info.getCityName());
        String temperature = PrecipitationAmounts.formatTemperature(weather, false, false);
        setTextAndColor(view, R.id.temperature, temperature);

        // The temperature text is resized only when a positive pixel width is known. Otherwise the
        // layout's own text size and padding stay.
        if (minWidthPx > 0) {
            TemperatureLayout layoutDesc = new TemperatureLayout(context);
            int contentHeight = UnitConverter.dpToPx(context, 56);
            int offsetYPx = Math.round(UnitConverter.dpToPxF(context, 7.5f));
            int baselineOffset = UnitConverter.dpToPx(context, 2);
            float maxWidthFraction = 0.33333334f;
            if (large) {
                maxWidthFraction = 0.4f;
                offsetYPx = UnitConverter.dpToPx(context, 3);
                baselineOffset = UnitConverter.dpToPx(context, 4);
            }
            // The fit width is derived from the widget height. Example at a density of 2 with 100
            // dp height, so 200 px: normal gives round(0.33333334 × 200) = 67, minus 2 × 4 px =
            // 59. Large gives 80 minus 2 × 8 px = 64.
            int maxWidth = Math.round(maxWidthFraction * minHeightPx) - baselineOffset * 2;
            // Very short widgets would give a negative width here, so it is clamped at zero.
            if (maxWidth < 0) {
                maxWidth = 0;
            }
            // The measured text size and top and bottom padding are applied to the temperature
            // view.
            ClockViewParams params = layoutDesc.measure(maxWidth, contentHeight, temperature, offsetYPx);
            RemoteViewsHelper.setTextSizePx(view, R.id.temperature, params.textSize);
            view.setViewPadding(R.id.temperature, 0, params.paddingTop, 0, params.paddingBottom);
        }

        updateWeatherIcon(view, R.id.weather_icon);
        String wind = PrecipitationAmounts.formatWindSpeed(weather);
        boolean windDebug = Flags.debug;
        setTextAndColor(view, R.id.wind_speed, wind);
        String direction = PrecipitationAmounts.formatWindDirection(weather);
        boolean directionDebug = Flags.debug;
        setTextAndColor(view, R.id.wind_direction, direction);

        setTextAndColor(view, R.id.description, PrecipitationAmounts.formatDescription(weather));
        updatePressure(view, R.id.pressure);

        String feelsLike = PrecipitationAmounts.formatFeelsLike(weather);
        boolean feelsLikeDebug = Flags.debug;
        setTextAndColor(view, R.id.feels_like, feelsLike);
        String humidity = PrecipitationAmounts.formatHumidity(weather);
        setTextAndColor(view, R.id.humidity, humidity);
        // The update time is formatted against the moment model's current time.
        String updated = PrecipitationAmounts.formatUpdateTime(weather, momentModel.moment.getTimeMs());
        setTextAndColor(view, R.id.update_time, updated);
        String dewPoint = PrecipitationAmounts.formatDewPoint(weather);
        setTextAndColor(view, R.id.dew_point, dewPoint);


        String sunrise = MomentLabels.describeSunrise(momentModel);
        setTextAndColor(view, R.id.sunrise,  sunrise);

        String sunset = MomentLabels.describeSunset(momentModel);
        setTextAndColor(view, R.id.sunset,  sunset);

        // The widget's own entry is looked up in the settings by widget id.
        WidgetInfo widgetInfo = getSettings().findWidget(getWidgetId());
        if (widgetInfo != null) {
            // Button visibility is left as the layout has it when the widget is not found in the
            // settings.
            view.setViewVisibility(R.id.buttons_container, widgetInfo.showButtons() ? View.VISIBLE : View.GONE);
        }

        applyThemeIcons(view);
        return view;
    }

    @Override
    protected void onDispose() {
        // viewState is nulled here, so the view-state calls in onStart and updateViews would throw
        // if run after dispose.
        this.viewState.dispose();
        this.viewState = null;
        this.locationModel.getMomentModel().eventDispatcher.removeListener(this.updateListener);
        Host.getInstance().getWidgetState().onChange.remove(this.locationChangeListener3);
        Host.getInstance().removeOrientationListener(this.settingsListener);
    }

    @Override
    protected void onStart() {
        // The widget is painted once before subscribing, so it shows data without waiting for the
        // first event.
        updateIfIdle();
        this.locationModel.getMomentModel().eventDispatcher.addListener(this.updateListener);
        Host.getInstance().getWidgetState().onChange.add(this.locationChangeListener3);
        this.viewState.start();
    }

    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    protected void updateViews() {
        RemoteViews views = buildViews();
        if (views == null) {
            return;
        }
        PendingIntent pendingIntent = createWidgetPendingIntent();
        views.setOnClickPendingIntent(R.id.root, pendingIntent);
        this.viewState.bindViews(views);
        // Bumping the shared static counter gives each configuration PendingIntent its own request
        // code. Without it, FLAG_UPDATE_CURRENT would replace an equal PendingIntent made for
        // another widget.
        int newRequest = ++WidgetController.requestCounter;
        Intent buttonIntent = createIntentFor(InspectorWidgetConfigurationActivity.class);
        views.setOnClickPendingIntent(yo.app.R.id.btn_configuration, PendingIntent.getActivity(this.context, newRequest, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        bindRefreshButton(views);
        AppWidgetManager.getInstance(this.context).updateAppWidget(getWidgetId(), views);
    }
}
