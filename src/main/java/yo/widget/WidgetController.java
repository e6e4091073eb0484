/*
 * Drives one home screen widget that is bound to one location: it loads weather, waits for the
 * loads to finish, then rebuilds the RemoteViews through subclass hooks. start subscribes to
 * location, remote config and screen on/off signals, and dispose removes them and frees the
 * location model, so start comes first and nothing that reads the model may run after dispose.
 * Running load tasks live in weatherTask and forecastTask, and their listeners clear them and call
 * handleLoadFinish. That method waits until both are null, aligns the update to a one-second
 * animation phase, then calls updateRemoteViews.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.TimeUnit;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.event.EventDispatcher;
import lib.android.system.settings.LocationSettingsNavigator;
import lib.android.system.util.WidgetManagers;
import lib.android.util.PathUtils;

import app.weather.PrecipitationAmounts;
import app.weather.Weather;
import app.core.lib.model.weather.WeatherTask;
import app.weather.forecast.Pressure;
import app.widget.icon.IconWidgetHelper;
import app.widget.remote.RemoteViewsHelper;

import rs.lib.mp.Flags;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;

import yo.activity.ActivityLauncher;
import yo.app.R;
import yo.host.Host;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationLoadOptions;
import yo.lib.mp.model.location.weather.CurrentWeatherLoader;
import yo.lib.mp.model.location.weather.LocationWeather;
import app.weather.WeatherRequest;
import yo.widget.small.NanoWidgetProvider;

public abstract class WidgetController {
	/**
	 * One second in milliseconds; handleLoadFinish aligns updates to this period.
	 */
	private static final long ONE_SECOND_MILLIS;
	/**
	 * Each task field is non-null only while its load is still running. handleLoadFinish waits
	 * until both fields are null.
	 */
	private WeatherTask weatherTask;
	private WeatherTask forecastTask;
	/**
	 * True while a load started by refreshWeather is unfinished. It blocks new refreshes, dims the
	 * refresh icon and leaves the refresh button without a PendingIntent.
	 */
	protected boolean refreshing;
	protected boolean hasForecast;
	public static boolean debugMode;
	private long lastRefreshTime;
	private WidgetInstanceStore settings;
	private WidgetSettings options;
	private final LibEventListener<LibEvent> locationChangeListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			LocationLoadOptions options = (LocationLoadOptions) ((DataEvent) event).data;
			// Reacts only to events whose options mark a location switch, and never in test mode.
			// The event must carry LocationLoadOptions as DataEvent data, or the cast fails.
			if (!options.switched || Logger.testMode) {
				return;
			}
			String enabled = LocationSettingsNavigator.enabled ? "current" : null;
			if (enabled == null) {
				return;
			}
			Location2 location = locationModel.getLocation();
			Host.getInstance().getModel().getLocationManager().prepareLocation(location.getId(), enabled);
		}
	};
	private LibEventListener<Object> autoLocationListener = new LibEventListener<Object>() {
		@Override
		public void onEvent(Object event) {
			// On each remote config change, passes the config's aggressive background download
			// flag into setAutoUpdate, just as start does.
			boolean bgWeatherAllowed = Host.getInstance().getWidgetPreferences().isAggressiveBackgroundDownloadForbidden();
			CurrentWeatherLoader weather = locationModel.getLocation().weather.current;
			weather.setAutoUpdate(bgWeatherAllowed);
		}
	};
	private LibEventListener<LibEvent> locationLoadListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			// On screen on, the load delay is reset to zero, and current weather is reloaded if
			// remote config allows background weather for this resolved location. onTimeChanged
			// then lets subclasses update their time-based views.
			RemoteConfigController config = Host.getInstance().getWidgetPreferences();
			CurrentWeatherLoader weather = locationModel.getLocation().weather.current;
			weather.setDelay(0L);
			if (config.isBackgroundWeatherAllowed(weather.location.getResolvedId())) {
				weather.load(true);
			}
			onTimeChanged();
		}
	};
	private LibEventListener<LibEvent> limitDelayListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			// On screen off, the load delay is raised to the limit_background_weather_delay_ms
			// config value, but only when background weather is allowed for this location.
			// onWeatherReady is called either way.
			RemoteConfigController config = Host.getInstance().getWidgetPreferences();
			CurrentWeatherLoader weather = locationModel.getLocation().weather.current;
			if (config.isBackgroundWeatherAllowed(weather.location.getResolvedId())) {
				weather.setDelay(config.getLong("limit_background_weather_delay_ms"));
			}

			onWeatherReady();
		}
	};
	private LibEventListener<LibEvent> weatherTaskListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			logDebug(logTag, "onEvent: %s, finished=%b", event, weatherTask.isFinished());
			// The field is cleared before handleLoadFinish runs, because that method returns early
			// while any task field is still set.
			weatherTask.onFinishSignal.remove(weatherTaskListener);
			weatherTask = null;
			handleLoadFinish(false);
		}
	};
	private LibEventListener<LibEvent> forecastTaskListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			logDebug(logTag, "onEvent: %s, finished=%b", event, forecastTask.isFinished());
			forecastTask.onFinishSignal.remove(forecastTaskListener);
			forecastTask = null;
			handleLoadFinish(false);
		}
	};
	public EventDispatcher updateDispatcher = new EventDispatcher<LibEvent>();
	public boolean autoRefresh = true;
	protected boolean disposed = false;
	private boolean started = false;
	protected boolean active = true;
	protected Context context;
	private final String logTag;
	protected WidgetLocationModel locationModel;
	protected final int targetId;
	protected final WidgetInfo params;
	/**
	 * Shared source of PendingIntent request codes, starting at 1000, so the first code handed out
	 * is 1001. Distinct codes stop one PendingIntent from replacing another that has an equal
	 * intent.
	 */
	public static int requestCounter;

	public WidgetController(Context context, WidgetInfo params, String logTag) {
		this.context = context;
		this.logTag = logTag;
		// A null location id throws IllegalStateException before the model, the target id or the
		// settings are set.
		if (params.locationId == null) {
			throw new IllegalStateException("locationId is null");
		}
		this.locationModel = new WidgetLocationModel(params);
		this.targetId = params.targetId;
		this.params = params;
		this.logDebug(logTag, "init: " + params.widgetId);
		this.setSettings(Host.getInstance().getModel().getWidgetInstanceStore());
	}

	private Intent createRefreshIntent() {
		Intent intent = new Intent();
		intent.setAction("yo.widget.ACTION_REFRESH");
		intent.setPackage(this.context.getPackageName());
		// The ACTION_REFRESH broadcast is limited to this app's package and carries this widget's
		// id.
		intent.putExtra("extra_widget_id", this.locationModel.getInfo().widgetId);
		return intent;
	}

	private kotlin.Unit forceLoadFinish() {
		this.handleLoadFinish(true);
		return null;
	}

	public static void openLocationActivity(Context context, String locationId, String dateString, String timeString) {
		Intent intent = ActivityLauncher.createIntent(context);
		intent.setAction("open");
		intent.putExtra("locationId", locationId);
		intent.putExtra("date", dateString);
		intent.putExtra("time", timeString);
		// NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK drops any
		// activities already in that task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * @param force
	 * if true, finish at once without waiting for the running animation
	 */
	private void handleLoadFinish(boolean force) {
		// Called after each task finishes, and by onDelayedLoadFinish with force set. It returns
		// early while either task is still running.
		Logger.debug(this.logTag, "onLoadFinish: f=%b", force);
		if (this.weatherTask != null) {
			this.logDebug(this.logTag, "onLoadFinish: tasks NOT ready");
			return;
		}
		if (this.forecastTask != null) {
			this.logDebug(this.logTag, "onLoadFinish: tasks NOT ready");
			return;
		}

		/**
		 * Avoid loadFinish arriving in the middle of animation
		 */
		long delta = System.currentTimeMillis() - this.lastRefreshTime;
		// Example: with the refresh started at 0, a finish at 2350 ms gives a shift of 350, so the
		// update is posted 650 ms later, at the 3000 ms mark. A shift of 20 ms or less, or force,
		// updates at once.
		long animation_shift = delta % ONE_SECOND_MILLIS;
		if (!force && animation_shift > 20L) {
			/**
			 * Let the animation finish and then do a delayed update.
			 */
			long timeout = ONE_SECOND_MILLIS - animation_shift;
			this.logDebug(this.logTag, "onLoadFinish: delaying because of animation %d", timeout);
			AndroidApp.getInstance().handler.postDelayed(new LoadFinishRunnable(this), timeout);
			return;
		}
		Logger.info(this.logTag, "onLoadFinish: all tasks finished");
		// refreshing is cleared before the rebuild, so the refresh icon returns to full opacity
		// and the button gets its PendingIntent back.
		this.refreshing = false;
		this.updateRemoteViews();
	}

	private void updateRemoteViews() {
		// The event is dispatched even when autoRefresh is off, so listeners on updateDispatcher
		// still learn of each update.
		this.updateDispatcher.dispatch(new LibEvent("doUpdateRemoteViews"));
		if (!this.autoRefresh) {
			return;
		}
		try {
			this.updateViews();
		}
		catch (Exception e) {
			Logger.error(e);
			if (!Flags.isDebug) {
				return;
			}
			throw new RuntimeException(e);
		}
	}

	public static void applyIconTheme(RemoteViews views, WidgetInstanceStore settings, boolean refreshing) {
		Integer textColor = settings.foregroundColor;
		RemoteViewsHelper.setColorFilter(views, R.id.iv_configuration, textColor);
		RemoteViewsHelper.setColorFilter(views, R.id.iv_refresh, textColor);
		// Alpha 51 out of 255, about 20% opacity, marks a refresh in progress.
		RemoteViewsHelper.setAlpha(views, R.id.iv_refresh, refreshing ? 51 : 255);
	}

	static {
		TimeUnit unit = TimeUnit.SECONDS;
		ONE_SECOND_MILLIS = unit.toMillis(1);
		debugMode = false;
		requestCounter = 1000;
	}

	/**
	 * Builds an APPWIDGET_UPDATE broadcast to NanoWidgetProvider that carries the widget id, the
	 * location id, a null date and the target id. Each call takes a fresh request code from the
	 * shared counter.
	 */
	public static PendingIntent createUpdatePendingIntent(Context context, int widgetId, String locationId, int targetId) {
		Intent intent = new Intent(context, NanoWidgetProvider.class);
		intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		intent.putExtra("appWidgetId", widgetId);
		intent.putExtra("locationId", locationId);
		intent.putExtra("date", (String) null);
		intent.putExtra("extra_target_id", targetId);
		return PendingIntent.getBroadcast(context, ++requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Increments the shared counter and returns the new value.
	 */
	public int nextRequestCode() {
		++requestCounter;
		return requestCounter;
	}

	public static Intent createIntent(Class<? extends BaseConfigurationActivity> activityClass, Context context, int targetId) {
		Intent intent = new Intent(context, activityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The target id is passed as appWidgetId, and extra_new_widget is set to false.
		intent.putExtra("appWidgetId", targetId);
		intent.putExtra("extra_new_widget", false);
		return intent;
	}

	public WidgetLocationModel getLocationModel() {
		return this.locationModel;
	}

	public WidgetInstanceStore getSettings() {
		return this.settings;
	}

	/**
	 * True only after dispose, which sets the location model to null.
	 */
	public boolean isDisposedModel() {
		return this.locationModel == null;
	}

	public boolean isActive() {
		return this.active;
	}

	public boolean isAutoRefresh() {
		return this.autoRefresh;
	}

	public boolean isStarted() {
		return this.started;
	}

	protected void openApp() {
		this.openAppAt(null, null);
	}

	protected void openAppAt(String dateString, String timeString) {
		String locationId = this.locationModel.getLocation().getId();
		openLocationActivity(this.context, locationId, dateString, timeString);
	}

	protected void logDebug(String tag, String format, Object... args) {
		if (Logger.debugEnabled) {
			Logger.debug(tag, format, args);
		}
	}

	public void onOptionsChanged(Bundle bundle) {
		WidgetSettings options = new WidgetSettings(bundle);
		boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		Logger.debug(this.logTag, "onAppWidgetOptionsChanged: isPortrait=%b, %s", isPortrait, options);
	}

	public void refreshWeather() {
		// Does nothing while a refresh is pending. Otherwise it records the start time for
		// handleLoadFinish's animation phase, forces a reload of current weather and, when
		// hasForecast is set, of the forecast, and listens to each task that has not yet finished.
		Logger.debug(this.logTag, "onRefreshWeather: myIsRefreshing=%b", this.refreshing);
		if (this.refreshing) {
			return;
		}
		this.lastRefreshTime = System.currentTimeMillis();
		WeatherTask currentWeatherReloadTask = this.locationModel.getSession().location.weather.current.load(true);
		boolean isWeatherReady = (currentWeatherReloadTask == null) ? true : currentWeatherReloadTask.isFinished();
		boolean weatherLoading = false;
		// A null task throws in strict mode. Otherwise it is reported and treated as already
		// finished, so no listener is added for it.
		if (currentWeatherReloadTask == null) {
			if (Flags.isStrict) {
				throw new RuntimeException("currentWeatherReloadTask null");
			}
			Logger.report("onWidgetRefresh", "currentWeatherReloadTask null");
		}
		else if (!isWeatherReady) {
			weatherLoading = true;
			this.weatherTask = currentWeatherReloadTask;
			currentWeatherReloadTask.onFinishSignal.add(this.weatherTaskListener);
		}
		Logger.debug(this.logTag, "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b", currentWeatherReloadTask, isWeatherReady);
		if (this.hasForecast) {
			WeatherTask forecastTask = this.locationModel.getSession().location.weather.forecast.load(true);
			boolean isForecastReady = (forecastTask == null) ? true : forecastTask.isFinished();
			boolean isForecastLoading = false;
			if (forecastTask == null) {
				if (Flags.isStrict) {
					throw new RuntimeException("forecastTask null");
				}
				Logger.report("onWidgetRefresh", "forecastTask null");
			}
			else if (!isForecastReady) {
				isForecastLoading = true;
				this.forecastTask = forecastTask;
				forecastTask.onFinishSignal.add(this.forecastTaskListener);
			}
			weatherLoading |= isForecastLoading;
			Logger.debug(this.logTag, "onRefreshWeather: forecastTask=%s, finished=%b", forecastTask, isForecastReady);
		}
		// refreshing is true only if at least one task is still running. The views are rebuilt
		// right away, so they show the loading state, or the final data if every load is already
		// done.
		this.refreshing = weatherLoading;
		Logger.debug(this.logTag, "onRefreshWeather: show refreshing=%b", weatherLoading);
		this.updateRemoteViews();
	}

	public void reloadLocation() {
		// Reselects the widget's configured location id, then rebuilds the views unless a refresh
		// is pending.
		this.locationModel.getLocation().select(this.locationModel.getInfo().locationId);
		this.updateIfIdle();
	}

	protected int pickDayTimeIndex(Weather weather, boolean isNight) {
		int result = this.locationModel.getDayTimePicker().pickForDayTime(weather, isNight);
		if (result == -1) {
			return -1;
		}
		return result;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public void setOptions(WidgetSettings options) {
		this.options = options;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setSettings(WidgetInstanceStore settings) {
		this.settings = settings;
	}

	protected void openSettingsActivity() {
		Intent intent = ActivityLauncher.createIntent(this.context);
		intent.putExtra("appWidgetId", this.locationModel.getInfo().widgetId);
		intent.putExtra("locationId", this.locationModel.getLocation().getId());
		// The intent is wrapped with a fresh request code and sent at once. A cancelled intent
		// only prints its stack trace.
		PendingIntent pendingIntent = PendingIntent.getActivity(this.getContext(), this.nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			pendingIntent.send();
		}
		catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	abstract protected void onStart();

	abstract public RemoteViews buildViews();

	public void start() {
		if (Logger.debugEnabled) {
			Logger.log("WidgetController.start(), id=" + this.getWidgetId());
		}
		this.started = true;
		Location2 location = this.locationModel.getLocation();
		location.onChange.add(this.locationChangeListener);
		LocationWeather components = location.weather;
		RemoteConfigController config = Host.getInstance().getWidgetPreferences();
		// Test mode skips location preparing and request setup, but the signal subscriptions below
		// still happen.
		if (!Logger.testMode) {
			String s = LocationSettingsNavigator.enabled ? "current" : null;
			if (s != null) {
				Host.getInstance().getModel().getLocationManager().prepareLocation(this.locationModel.getInfo().locationId, s);
			}
			CurrentWeatherLoader weather = components.current;
			WeatherRequest request = weather.getRequest();
			// The current weather request is marked as a prefetch of type CURRENT before auto
			// update is set from remote config.
			request.prefetch = true;
			request.setType(WeatherRequest.CURRENT);
			weather.setAutoUpdate(config.isAggressiveBackgroundDownloadForbidden());
		}
		config.configChangedSignal.subscribe(this.autoLocationListener);
		Host.getInstance().screenOnSignal.subscribe(this.locationLoadListener);
		Host.getInstance().screenOffSignal.subscribe(this.limitDelayListener);
		// Subclass setup runs last, after every subscription exists.
		this.onStart();
	}

	protected void updateBackground(RemoteViews views, int viewId) {
		WidgetInstanceStore settings = this.settings;
		views.setImageViewResource(viewId, settings.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background);
		String locationId = this.locationModel.getLocation().getResolvedId();
		String savedLocationId = Host.getInstance().getWidgetState().getSelectedId();
		String activeLocationId = Host.getInstance().getModel().getLocationManager().getResolvedSelectedId();
		boolean isSelected = PathUtils.isSameId(locationId, savedLocationId);
		// A border is drawn when this widget's location is the saved selection but not the
		// location manager's currently selected one.
		boolean drawSelectionBorder = isSelected && !PathUtils.isSameId(locationId, activeLocationId);
		float alpha = settings.getAlpha();
		int backgroundColor = settings.backgroundColor;
		if (drawSelectionBorder) {
			// The border case replaces the user's alpha and color with 0.8, which becomes 204
			// after scaling by 255, and a fixed color.
			alpha = 0.8F;
			backgroundColor = -15630671;
		}
		RemoteViewsHelper.setAlpha(views, viewId, (int)(alpha * 255.0F));
		// OR-ing with 0xff000000 makes the color fully opaque, so transparency comes only from the
		// separate alpha call.
		RemoteViewsHelper.setColorFilter(views, viewId, backgroundColor | 0xff000000);
	}

	protected void updatePressure(RemoteViews views, int viewId) {
		Weather weather = this.locationModel.getSession().weather;
		Pressure pressure = weather.pressure;
		String template = ErrorStrings.get("Pressure");
		String value = template + " ";
		// A question mark replaces the value when the pressure has a source set or the weather is
		// not available.
		if (pressure.source != null || !weather.available) {
			value += "?";
		}
		else {
			value += PrecipitationAmounts.formatPressure(weather);
			Float.isNaN(pressure.getValue());
		}

		this.setTextAndColor(views, viewId, value);
	}

	public void onIntentReceived(Intent intent) {
	}

	/**
	 * Forced entry point that finishes a load at once, without the animation delay.
	 */
	public kotlin.Unit onDelayedLoadFinish() {
		this.forceLoadFinish();
		return null;
	}

	public int getWidgetId() {
		return this.locationModel.getInfo().widgetId;
	}

	protected void onWeatherReady() {

	}

	protected void onTimeChanged() {

	}

	abstract protected void onDispose();

	public void updateIfIdle() {
		// Skipped during a refresh, because handleLoadFinish rebuilds the views when the loads
		// end.
		if (this.refreshing) {
			return;
		}
		this.updateRemoteViews();
	}

	abstract protected void updateViews();

	protected void applyTextColor(RemoteViews views, int viewId) {
		// The same OR with 0xff000000 as the background color, so text is always drawn fully
		// opaque.
		views.setTextColor(viewId, this.settings.foregroundColor | 0xff000000);
	}

	protected void setTextAndColor(RemoteViews views, int viewId, String text) {
		views.setTextViewText(viewId, text);
		this.applyTextColor(views, viewId);
	}

	protected void updateWeatherIcon(RemoteViews views, int viewId) {
		WidgetInstanceStore settings = this.settings;
		Weather weather = this.locationModel.getSession().weather;
		boolean isVisible = weather.available && !weather.isThunderstorm();
		// INVISIBLE rather than GONE keeps the icon's space in the layout when weather is missing
		// or a thunderstorm is reported.
		views.setViewVisibility(viewId, isVisible ? View.VISIBLE : View.INVISIBLE);
		if (isVisible) {
			boolean isNight = this.locationModel.getSession().isAstroReady();
			String iconSet = settings.getIconSetId();
			this.logDebug(this.logTag, "updateWeatherIcon: iconSetId=%s", iconSet);
			// The icon index is the icon set's default icon plus the index picked from the weather
			// and the night flag, which here is the session's isAstroReady result.
			IconWidgetHelper.INSTANCE.applyIconSet(views, viewId, iconSet, IconWidgetHelper.INSTANCE.getDefaultIcon() + this.pickDayTimeIndex(weather, isNight));
		}
	}

	protected void applyThemeIcons(RemoteViews views) {
		applyIconTheme(views, this.getSettings(), this.refreshing);
	}

	protected void bindRefreshButton(RemoteViews views) {
		views.setOnClickPendingIntent(R.id.btn_refresh, this.createRefreshPendingIntent());
	}

	protected PendingIntent createRefreshPendingIntent() {
		// Returning null while refreshing leaves the refresh button with no click action until the
		// load ends.
		if (this.refreshing) {
			return null;
		}
		Intent intent = this.createRefreshIntent();
		return PendingIntent.getBroadcast(this.context, ++requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected PendingIntent createWidgetPendingIntent() {
		int targetId = this.locationModel.getInfo().widgetId;
		return WidgetController.createUpdatePendingIntent(this.context, targetId, this.locationModel.getLocation().getId(), this.targetId);
	}

	public Context getContext() {
		return this.context;
	}

	public WidgetSettings getOptions() {
		return this.options;
	}

	public void dispose() {
		// Logged first, because getWidgetId reads the location model that is set to null at the
		// end.
		this.logDebug(this.logTag, "dispose: id=%d", this.getWidgetId());
		this.disposed = true;
		// Detaching the task listeners keeps a late finish from calling handleLoadFinish on a
		// disposed controller.
		if (this.weatherTask != null) {
			this.weatherTask.onFinishSignal.remove(this.weatherTaskListener);
			this.weatherTask = null;
		}
		if (this.forecastTask != null) {
			this.forecastTask.onFinishSignal.remove(this.forecastTaskListener);
			this.forecastTask = null;
		}
		Location2 location = this.locationModel.getLocation();
		if(location.onChange.has(this.locationChangeListener)) {
			location.onChange.remove(this.locationChangeListener);
		}
		RemoteConfigController config = Host.getInstance().getWidgetPreferences();
		config.configChangedSignal.unsubscribe(this.autoLocationListener);
		Host.getInstance().screenOnSignal.unsubscribe(this.locationLoadListener);
		Host.getInstance().screenOffSignal.unsubscribe(this.limitDelayListener);
		this.updateDispatcher.dispose();
		// Subclass cleanup runs before the location model is disposed, so it can still read the
		// model.
		this.onDispose();
		this.locationModel.dispose();
		this.locationModel = null;
	}

	@TargetApi(value = 16)
	protected Bundle getWidgetOptions() {
		AppWidgetManager appWidgetManager = WidgetManagers.getManager(getContext());
		try {
			boolean JELLY_BEAN = Flags.isJellyBean;
			return appWidgetManager.getAppWidgetOptions(locationModel.getInfo().widgetId);
		}
		catch (Exception e) {
			throw new WidgetServiceDeadException(e);
		}
	}

	protected Intent createIntentFor(Class<? extends BaseConfigurationActivity> configActivityClass) {
		return WidgetController.createIntent(configActivityClass, this.context, this.locationModel.getInfo().widgetId);
	}

	/**
	 * Unchecked wrapper for failures while reading widget options from the app widget manager.
	 */
	public static class WidgetServiceDeadException
			extends RuntimeException {
		public WidgetServiceDeadException(Exception e) {
			super((Throwable)e);
		}
	}
}
