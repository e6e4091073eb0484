/*
 * Drives one forecast home-screen widget. It works out the widget's pixel size and feeds a
 * ForecastViewBuilder with layout, size, selected day and click-intent factories, then pushes the
 * built RemoteViews to AppWidgetManager. onStart subscribes to location, moment, widget-state and
 * remote-config events and starts the builder. onDispose removes those listeners and the
 * orientation listener, then disposes the builder. Weather, orientation, option and refresh events
 * all lead back to updateViews. Click intents either open the app or broadcast an update to
 * ForecastWidgetProvider.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import core.android.device.DeviceUtils;
import lib.android.system.settings.LocationSettingsNavigator;
import lib.android.ui.util.UnitConverter;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.time.Clock;

import yo.activity.ActivityLauncher;
import yo.app.R;
import yo.host.Host;
import yo.host.LocationChangeEvent;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.selection.DaySelection;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationLoadOptions;
import yo.lib.mp.model.location.moment.ChangeFlags;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.weather.LocationWeather;
import app.weather.WeatherRequest;
import yo.lib.mp.model.location.weather.ForecastWeatherLoader;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetInstanceStore;
import yo.widget.WidgetSettings;
import yo.widget.forecast.layout.ForecastLayoutConfig;
import yo.widget.forecast.view.ForecastViewBuilder;

public class ForecastWidgetController extends WidgetController implements ForecastViewListener {

    /**
     * The listeners are kept in fields so that onDispose can remove the same instances it
     * registered.
     */
    private LibEventListener<LibEvent> locationChangeListener2 = e -> {
        onLocationChanged(e);
    };
    private Host.OrientationListener orientationListener = (isPortrait) -> onOrientationChanged(isPortrait);
    private WidgetSettings widgetOptions;
    private LibEventListener<LibEvent> weatherUpdateListener = e -> {
        onWeatherChanged(e);
    };
    private LibEventListener<LibEvent> currentLocationListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            LocationChangeEvent event = (LocationChangeEvent) e;
            // Events for other locations are ignored. Ids are compared without regard to case.
            if (!event.locationId.equalsIgnoreCase(locationModel.getLocation().getId())) return;
            forecastView.onLocationChange(event);
        }
    };
    private LibEventListener<Object> settingsListener = (e) -> {
        onSettingsChanged(e);
    };
    private ForecastViewBuilder forecastView;

    public ForecastWidgetController(Context context, WidgetInfo widgetView) {
        super(context, widgetView, "ForecastWidgetController");
        // These factories let the view builder create click intents through this controller's
        // private intent methods.
        ForecastIntentFactory forecastIntentFactory = (taskCode, isStartActivity, location, time) -> {
            return createForecastIntent(taskCode, isStartActivity, location, time);
        };
        LocationForecastIntentFactory locationIntentFactory = (requestCode, isStartActivity, locationInfo, time) -> {
            return createLocationForecastIntent(requestCode, isStartActivity, locationInfo, time);
        };

        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        int width;
        int height;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && getOptions() == null) {
            // widget options are not available in old Android. We have to use some default
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) AndroidApp.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            // The fallback is 320 dp wide (640 dp on tablets) by 110 dp high. Min and max are
            // equal, so the size is the same in either orientation.
            int minWidth = DeviceUtils.isTablet(this.context) ? 640 : 320;
            widgetOptions = new WidgetSettings(minWidth, 110, minWidth, 110);
            width = UnitConverter.dpToPx(this.context, minWidth);
            height = UnitConverter.dpToPx(this.context, 110);
        } else {
            WidgetSettings options = getOptions();
            if (options == null) {
                Bundle source = getWidgetOptions();
                widgetOptions = new WidgetSettings(source);
                options = widgetOptions;
                // Only the returned copy is corrected; widgetOptions keeps the raw values from the
                // bundle. This call also registers the orientation listener.
                options = fixProblemWidgetSize(options);
            } else {
                options = getOptions();
            }

            // Portrait uses minWidth with maxHeight, and landscape uses maxWidth with minHeight.
            // This is the usual pairing of app widget size options.
            width = UnitConverter.dpToPx(this.context, isPortrait ? options.minWidth : options.maxWidth);
            height = UnitConverter.dpToPx(this.context, isPortrait ? options.maxHeight : options.minHeight);
            Logger.info("init: ForecastWidgetController() isPortrait=" + isPortrait);
        }

        WidgetInstanceStore store = getSettings();
        MomentModel momentModel = this.locationModel.getMomentModel();
        forecastView = new ForecastViewBuilder(momentModel);
        ForecastLayoutConfig layoutConfig = ForecastLayoutConfig.create(store, widgetView);
        this.forecastView.setLayoutConfig(layoutConfig);
        // The builder needs its layout config before its size is set, and both are set before any
        // build.
        this.forecastView.updateSize(width, height, isPortrait);
        forecastView.setForecastIntentFactory(forecastIntentFactory);
        forecastView.setLocationIntentFactory(locationIntentFactory);
        forecastView.setListener(this);
        forecastView.refreshEvent.addListener((e) -> onRefreshEvent(e));
        WidgetInfo info = store.getWidgetInfo(getWidgetId());
        if (info != null) {
            this.forecastView.setInfo(info);
        }
        // Marks this controller as one that shows a forecast.
        hasForecast = true;
    }

    private void onWeatherChanged(LibEvent event) {
        // Updates are skipped while a refresh is running.
        if (refreshing) return;
        ChangeFlags flags = (ChangeFlags) ((ValueEvent) event).value;
        // Only changes flagged as all, day, weather or moment cause a redraw.
        if (!flags.all && !flags.day && !flags.weather && !flags.moment) {
            return;
        }
        updateIfIdle();
    }

    private void putIntentExtras(Intent intent, long time) {
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationModel.getWidgetInfo().id);
        intent.putExtra("locationId", locationModel.getLocation().getId());
        intent.putExtra("date", Clock.formatDate(time));
    }

    private void refreshWidgetSize() {
        // The stored raw options are corrected each time, but options given through setOptions
        // take precedence.
        WidgetSettings options = widgetOptions;
        options = this.fixProblemWidgetSize(options);
        if (getOptions() != null) {
            options = getOptions();
        }
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        int w = UnitConverter.dpToPx(context, isPortrait ? options.minWidth : options.maxWidth);
        int h = UnitConverter.dpToPx(context, isPortrait ? options.maxHeight : options.minHeight);

        ForecastLayoutConfig layoutConfig = ForecastLayoutConfig.create(getSettings(), getSettings().getWidgetInfo(getWidgetId()));
        forecastView.setLayoutConfig(layoutConfig);
        // Views are rebuilt only when updateSize returns true and auto refresh is on.
        boolean dirty = forecastView.updateSize(w, h, isPortrait);
        if (dirty && isAutoRefresh()) {
            updateViews();
        }
    }

    /**
     * Some devices report a widget width of 0 or wider than the display.
     *
     * @param options widget size
     */
    private WidgetSettings fixProblemWidgetSize(WidgetSettings options) {
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: %s", options);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // minWidth is converted to pixels and compared with the shorter display side. For example,
        // 400 dp at density 3 is 1200 px, which is beyond a 1080 px display, so it counts as a
        // problem size. A width of zero or less also counts.
        int minWidth = UnitConverter.dpToPx(context, options.minWidth);
        int minDimension = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean hasProblemSize = minWidth > minDimension;
        hasProblemSize |= minWidth <= 0;
        // The input is copied, so the caller's options stay unchanged.
        WidgetSettings out = options.copy();
        Host.getInstance().addOrientationListener(orientationListener);
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", hasProblemSize, isPortrait);
        // A problem size is corrected only in portrait.
        if (hasProblemSize && isPortrait) {
            int decoratorSize = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            // The width becomes the display width minus one forecast cell, converted back to dp.
            // For example, (1080 − 150) px / 3 gives 310 dp.
            int customMinWidth = (int) ((displayMetrics.widthPixels - decoratorSize) / displayMetrics.density);
            out.minWidth = customMinWidth;
            if (out.maxWidth == 0) {
                out.maxWidth = customMinWidth;
            }
            if (out.minHeight == 0) {
                // 124 dp is used as the height when none was reported.
                out.minHeight = 124;
            }
            if (out.maxHeight == 0) {
                out.maxHeight = out.minHeight;
            }
            logDebug("ForecastWidgetController", "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.density, customMinWidth);
        }
        Logger.info("ForecastWidgetController.checkProblemWidgetSize() widgetOptions: minWidth=" + options.minWidth + ", maxWidth=" + options.maxWidth + ", minHeight=" + options.minHeight + ", maxHeight=" + options.maxHeight + ", display.width=" + displayMetrics.widthPixels + ", display.height=" + displayMetrics.heightPixels);
        // In portrait, out.minHeight always becomes the input's maxHeight, whatever the branch
        // above set.
        if (isPortrait) {
            out.minHeight = options.maxHeight;
        }
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: using %s", out);
        return out;
    }

    private Intent createBaseIntent(boolean isStartActivity, int taskCode) {
        Intent intent;
        // Opening the app uses the "open" action. Otherwise a broadcast to ForecastWidgetProvider
        // carries the task code in "extra_item_id".
        if (isStartActivity) {
            intent = ActivityLauncher.createIntent(context);
            intent.setAction("open");
        } else {
            intent = new Intent(getContext(), ForecastWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra("extra_item_id", taskCode);
        }
        return intent;
    }

    private PendingIntent createPendingIntent(Intent intent, boolean isStartActivity, int requestCode) {
        PendingIntent pendingIntent;
        if (isStartActivity) {
            // With FLAG_UPDATE_CURRENT, a PendingIntent that matches an earlier one has its extras
            // replaced. A separate request code keeps intents apart.
            pendingIntent = PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    private PendingIntent createForecastIntent(int taskCode, boolean isStartActivity, LocationInfo info, long time) {
        Intent intent = createBaseIntent(isStartActivity, taskCode);
        putIntentExtras(intent, time);

        PendingIntent pendingIntent = createPendingIntent(intent, isStartActivity, nextRequestCode());
        return pendingIntent;
    }

    private PendingIntent createLocationForecastIntent(int taskCode, boolean isStartActivity, LocationInfo info, long time) {
        // Location intents always carry -1 as the task code.
        Intent intent = createBaseIntent(isStartActivity, -1);
        putLocationExtras(intent, info, time);

        PendingIntent pendingIntent = createPendingIntent(intent, isStartActivity, nextRequestCode());
        return pendingIntent;
    }

    private void onRefreshEvent(LibEvent e) {
        updateViews();
    }

    private void onSettingsChanged(Object e) {
        // The forecast loader's auto update follows this config value, as it does in onStart.
        boolean allow = Host.getInstance().getWidgetPreferences().isAggressiveBackgroundDownloadForbidden();
        locationModel.getLocation().weather.forecast.setAutoUpdate(allow);
    }

    private void onLocationChanged(LibEvent e) {
        ValueEvent event = (ValueEvent) e;
        LocationLoadOptions options = (LocationLoadOptions) event.value;
        // Only loads that switched the location lead on. Location preparation is gated the same
        // way as in onStart.
        if (!options.switched) return;
        boolean allowNavigate = !Logger.appLocked && LocationSettingsNavigator.enabled;
        if (!allowNavigate) {
            return;
        }
        Location2 location = locationModel.getLocation();
        Host.getInstance().getModel().getLocationManager().prepareLocation(location.getId(), "forecast");
    }

    private void onOrientationChanged(boolean isPortrait) {
        logDebug("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", isPortrait);
        // On these versions a rotation does not recompute the size.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return;
        }
        // refreshWidgetSize may already push views; updateIfReady then requests another update
        // unless a refresh is running.
        refreshWidgetSize();
        updateIfReady();
    }

    public void updateIfReady() {
        if (refreshing) return;
        updateIfIdle();
    }

    protected void putLocationExtras(Intent intent, LocationInfo info, long time) {
        info.getId();
        intent.putExtra("locationId", locationModel.getLocation().getId());
        // A time of 0 adds no "time" extra.
        if (time != 0) {
            intent.putExtra("time", Clock.formatTime(time));
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationModel.getWidgetInfo().id);
    }

    public void onEmptyHook() {
    }

    @Override
    public void onOptionsChanged(Bundle options) {
        super.onOptionsChanged(options);
        // The new bundle replaces the stored raw options before the size is recomputed.
        widgetOptions = new WidgetSettings(options);
        refreshWidgetSize();
    }

    @Override
    public void onIntentReceived(Intent intent) {
        logDebug("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", locationModel.getWidgetInfo().id, intent);
        if (locationModel == null) return;
        // An inactive widget ignores incoming intents.
        if (!isActive()) return;
        forecastView.handleIntent(intent);
    }

    @Override
    public void setOptions(WidgetSettings options) {
        super.setOptions(options);
        refreshWidgetSize();
    }

    @Override
    public void setActive(boolean isActiveOnScreen) {
        super.setActive(isActiveOnScreen);
        forecastView.setActive(isActiveOnScreen);
    }

    @Override
    public void configureRemoteViews(RemoteViews views) {
        applyThemeIcons(views);
        // Theme icons are applied in every case. The refresh button and the configuration click
        // are bound only when active.
        if (!active) return;
        bindRefreshButton(views);
        // The counter is incremented before use, so each configuration intent gets a new request
        // code.
        int requestCode = ++requestCounter;
        Intent intent = createIntentFor(ForecastWidgetConfigurationActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
    }

    @Override
    public RemoteViews buildViews() {
        if (disposed) return null;
        WidgetInfo info = locationModel.getWidgetInfo();
        int selectedDay = 0;
        // When inactive, day 0 is shown without reading the widget state. When active and no state
        // exists, null is returned and nothing is pushed.
        if (active) {
            DaySelection selection = Host.getInstance().getWidgetState();
            if (selection == null) return null;
            selectedDay = selection.getSelectedDay(info.id);
        }

        logDebug("ForecastWidgetController", "createView: id=%d, selectedDay=%d", info.id, selectedDay);

        WidgetInstanceStore store = getSettings();
        forecastView.setSelectedDay(selectedDay);
        ForecastLayoutConfig layoutConfig = ForecastLayoutConfig.create(store, info);
        forecastView.setLayoutConfig(layoutConfig);
        forecastView.setRefreshing(refreshing);
        WidgetInfo forecastInfo = store.getWidgetInfo(getWidgetId());
        if (forecastInfo != null) {
            forecastView.setInfo(forecastInfo);
        }

        // The builder uses the selected day, layout, refreshing flag and info set just above.
        RemoteViews views = forecastView.build();
        return views;
    }

    @Override
    protected void onDispose() {
        Location2 location = locationModel.getLocation();
        // The listener is removed only if it is present on the location.
        if (location.onChange.has(this.locationChangeListener2)) {
            location.onChange.remove(this.locationChangeListener2);
        }

        locationModel.getMomentModel().eventDispatcher.remove(weatherUpdateListener);
        Host.getInstance().getWidgetState().onChange.removeListener(currentLocationListener);
        Host.getInstance().removeOrientationListener(orientationListener);
        Host.getInstance().getWidgetPreferences().configChangedSignal.removeListener(settingsListener);
        forecastView.dispose();
    }

    @Override
    protected void onStart() {
        Location2 location = locationModel.getLocation();
        String locationId = location.getId();
        // A location without an id stops the start with IllegalStateException, before any listener
        // is added.
        if (locationId == null) {
            throw new IllegalStateException("location.getId() is null");
        }
        LocationWeather components = location.weather;
        location.onChange.add(locationChangeListener2);
        RemoteConfigController remoteConfig = Host.getInstance().getWidgetPreferences();
        // When the app is locked, the forecast request is left as it is and nothing is prepared.
        // The config listener and the first update still run.
        if (!Logger.appLocked) {
            if (LocationSettingsNavigator.enabled) {
                Host model = Host.getInstance();
                model.getModel().getLocationManager().prepareLocation(location.getId(), "forecast");
            }
            ForecastWeatherLoader weatherManager = components.forecast;
            WeatherRequest request = weatherManager.getRequest();
            request.enabled = true;
            request.setMode(WeatherRequest.DEFAULT_MODE);
            weatherManager.setAutoUpdate(remoteConfig.isAggressiveBackgroundDownloadForbidden());
        }
        remoteConfig.configChangedSignal.addListener(settingsListener);

        updateIfIdle();

        locationModel.getMomentModel().eventDispatcher.add(weatherUpdateListener);
        Host.getInstance().getWidgetState().onChange.addListener(currentLocationListener);
        this.forecastView.start();
    }

    @Override
    protected void updateViews() {
        logDebug("ForecastWidgetController", "doUpdateRemoteViews");
        RemoteViews views = buildViews();
        // A null result, when disposed or when no widget state exists, means no update is pushed.
        if (views == null) {
            return;
        }

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(getWidgetId(), views);
    }

    @Override
    protected void onWeatherReady() {
        RemoteConfigController remoteConfig = Host.getInstance().getWidgetPreferences();
        ForecastWeatherLoader weatherManager = locationModel.getLocation().weather.forecast;
        // When background weather is allowed for this request, the loader's delay comes from the
        // remote config key.
        if (remoteConfig.isBackgroundWeatherAllowed(weatherManager.getRequestId())) {
            long delay = remoteConfig.getLong("limit_background_weather_delay_ms");
            weatherManager.setDelay(delay);
        }
    }

    @Override
    protected void onTimeChanged() {
        RemoteConfigController remoteConfig = Host.getInstance().getWidgetPreferences();
        ForecastWeatherLoader weatherManager = locationModel.getLocation().weather.forecast;
        // The delay is reset to 0 before a possible immediate load, so a time change is not held
        // back by an earlier limit.
        weatherManager.setDelay(0L);
        if (remoteConfig.isBackgroundWeatherAllowed(weatherManager.getRequestId())) {
            weatherManager.load(false);
        }
    }
}
