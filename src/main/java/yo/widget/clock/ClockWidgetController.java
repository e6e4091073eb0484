/*
 * Builds the RemoteViews for a home-screen clock widget and pushes them to AppWidgetManager.
 * Widgets of type 6 hand sizing, layout, click intents and intent handling to a
 * ForecastController. Every other type fills one of four clock layouts with clock, date, alarm,
 * location, temperature and wind. onStart subscribes to moment, widget-state, screen-on and
 * alarm-content changes, each of which leads to a redraw, and onDispose removes those
 * subscriptions. updateWidgetSize has to run before buildViews, because it sets isLargeLayout and
 * the ClockViewModel size that the layout choice depends on.
 */
package yo.widget.clock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.system.settings.LocationSettingsNavigator;
import lib.android.ui.util.UnitConverter;
import lib.android.util.PathUtils;

import app.weather.PrecipitationAmounts;
import app.weather.Weather;
import app.widget.remote.RemoteViewsHelper;

import rs.lib.mp.time.Clock;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.activity.ActivityLauncher;
import yo.alarm.lib.provider.AlarmContract;
import yo.app.R;
import yo.host.Host;
import yo.host.LocationChangeEvent;
import yo.host.selection.DaySelection;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.widget.BaseConfigurationActivity;
import yo.widget.ClockWidgetUpdater;
import yo.widget.LegacyWidgetHelper;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;
import yo.widget.clock.model.ClockViewData;
import yo.widget.clock.model.ClockViewModel;
import yo.widget.clock.layout.ClockViewParams;
import yo.widget.forecast.ForecastDayPendingIntentFactory;
import yo.widget.forecast.ForecastPendingIntentFactory;
import yo.widget.forecast.layout.ForecastLayoutConfig;

public class ClockWidgetController extends WidgetController  {
	/**
	 * Created only in onStart below API 17 and null otherwise, which is why every use is
	 * null-checked.
	 */
	private LegacyWidgetHelper legacyWidgetHelper;

	private ClockWidgetUpdater legacyClockView;

	/**
	 * Pixel width and height are set by updateWidgetSize, and only for widgets that are not type
	 * 6.
	 */
	private int width;

	/**
	 * True when the pixel height is at least 145 dp converted to pixels; this selects the _145
	 * layouts.
	 */
	private boolean isLargeLayout;

	private int height;

    /**
     * Kept as fields so that onDispose can remove the same listener instances that onStart and the
     * constructor added.
     */
    private LibEventListener<LibEvent> momentListener = event -> onMomentModelChanged(event);

	/**
	 * The cursor stays open so that alarmObserver stays registered on it; onDispose unregisters
	 * and closes it.
	 */
	private Cursor alarmCursor;

	private ContentObserver alarmObserver;
	/**
	 * Non-null only for type 6 widgets, which is the only case in which the constructor creates
	 * it.
	 */
	private ForecastController forecastController;
	private LibEventListener<LibEvent> locationListener = event -> onLocationChanged(event);
	private final ClockViewModel clockDisplay;
	/**
	 * Registered in the constructor rather than in onStart; on change it re-measures from the
	 * widget options and redraws.
	 */
	private final Host.OrientationListener settingsListener = enabled -> onSettingsChanged(enabled);
	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				updateIfIdle();
			}
		}
	};

	/**
	 * For type 6 the forecast controller gets a layout config plus click, configuration and
	 * per-day PendingIntent factories, all bound to this controller's methods.
	 */
	public ClockWidgetController(Context context, WidgetInfo widgetInfo) {
		super(context, widgetInfo, "ClockWidgetController");
		if (widgetInfo.widgetType == 6) {
			forecastController = new ForecastController(locationModel.getMomentModel());
			forecastController.setLayoutConfig(ForecastLayoutConfig.create(getSettings(), widgetInfo));
			forecastController.getCallbacks().setClickIntentProvider(() -> getClickPendingIntent());
			forecastController.getCallbacks().setConfigurationIntentProvider(() -> getConfigurationPendingIntent());
			ForecastPendingIntentFactory pendingFactory = (dayIndex, isToday, location, selectTime) -> createForecastPendingIntent(dayIndex, isToday, location, selectTime);
			ForecastDayPendingIntentFactory dayPendingFactory = (dayIndex, isToday, location, selectTime) -> createForecastDayPendingIntent(dayIndex, isToday, location, selectTime);
			forecastController.setPendingIntentFactory(pendingFactory);
			forecastController.setDayPendingIntentFactory(dayPendingFactory);
			hasForecast = true;
		}

		clockDisplay = new ClockViewModel(this.context);
		// The options bundle needs API 16, so below that the size stays 0 and isLargeLayout stays
		// false until an options or orientation change calls updateWidgetSize.
		if (Build.VERSION.SDK_INT >= 16) {
			Bundle options = getWidgetOptions();
			updateWidgetSize(options);
		}
		Host.getInstance().addOrientationListener(settingsListener);
	}

	/**
	 * Adds the widget id, the current location id and the formatted date to a forecast click
	 * intent.
	 */
	private void putWidgetExtras(Intent intent, long time) {
		intent.putExtra("appWidgetId", locationModel.getWidgetInfo().widgetId);
		intent.putExtra("locationId", locationModel.getLocationSettings().getCurrentLocationId());
		intent.putExtra("date", Clock.formatDate(time));
	}

	/**
	 * Stored options from getOptions take precedence over the bundle. The portrait or landscape
	 * dimensions are chosen by the current orientation and converted from dp to px. For example, a
	 * 160 dp portrait height at density 2 gives 320 px, which is at least the 290 px that 145 dp
	 * becomes, so the large layout is used.
	 */
	private void updateWidgetSize(Bundle options) {
		WidgetSettings settings = new WidgetSettings(options);
		if (getOptions() != null) {
			settings = getOptions();
		}
		boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		int w = (isPortrait) ? settings.portraitWidth : settings.landscapeWidth;
		int h = (isPortrait) ? settings.portraitHeight : settings.landscapeHeight;

		int widthPx = UnitConverter.dpToPx(context, w);
		int heightPx = UnitConverter.dpToPx(context, h);
		logDebug("ClockWidgetController", "updateWidgetSize: width=%d, height=%d", widthPx, heightPx);

		getSettings().getInfo(getWidgetId());
		// Type 6 passes the size to the forecast controller and returns before the fields are
		// written, so width, height and isLargeLayout keep their earlier values.
		if (locationModel.getWidgetInfo().widgetType == 6) {
			forecastController.resize(widthPx, heightPx, isPortrait);
			return;
		}

		height = heightPx;
		width = widthPx;

		isLargeLayout = heightPx >= UnitConverter.dpToPx(context, 145);

		if (legacyWidgetHelper != null) {
			legacyWidgetHelper.setLargeLayout(isLargeLayout);
		}
		if (legacyClockView != null) {
			legacyClockView.setBigView(isLargeLayout);
			legacyClockView.setWidgetWidth(height);
			legacyClockView.setAvailableWidth(width);
		}

		clockDisplay.setSize(width, height);
	}

	private PendingIntent buildConfigurationPendingIntent() {
		// A fresh request code keeps this PendingIntent distinct, so FLAG_UPDATE_CURRENT cannot
		// replace the extras of another PendingIntent that uses the same code.
		int id = ++requestCounter;

		WidgetInfo widgetInfo = locationModel.getWidgetInfo();
		Class<? extends BaseConfigurationActivity> configurationClass = (widgetInfo.widgetType == 6) ? ClockSmallWidgetConfigurationActivity.class : ClockWidgetConfigurationActivity.class;
		Intent intent = createIntentFor(configurationClass);
		return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The activity branch opens the app with action "open". The broadcast branch targets
	 * ClockWidgetProvider with target id 3, the value onIntentReceived checks before routing an
	 * intent to the forecast controller.
	 */
	private Intent createClickIntent(boolean isActivity, int targetId) {
		Intent intent;
		if (isActivity) {
			intent = ActivityLauncher.createIntent(context);
			intent.setAction("open");
		} else {
			intent = new Intent(getContext(), ClockWidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra("extra_target_id", 3);
			intent.putExtra("extra_item_id", targetId);
		}
		return intent;
	}

	/**
	 * isActivity has to match the value passed to createClickIntent, since an activity intent is
	 * wrapped with getActivity and a provider intent with getBroadcast.
	 */
	private PendingIntent createPendingIntent(Intent intent, boolean isActivity, int requestCode) {
		if (isActivity) {
			return PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			return PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	private PendingIntent getClickPendingIntent() {
		return createRefreshPendingIntent();
	}

	private PendingIntent getConfigurationPendingIntent() {
		return buildConfigurationPendingIntent();
	}

	/**
	 * A tap on today opens the app, while a tap on another day broadcasts with dayIndex as the
	 * item id.
	 */
	private PendingIntent createForecastPendingIntent(int dayIndex, boolean isToday, LocationInfo info, long selectTime) {
		Intent intent = createClickIntent(isToday, dayIndex);
		putWidgetExtras(intent, selectTime);
		return createPendingIntent(intent, isToday, nextRequestCode());
	}

	/**
	 * Same split as above, but with item id -1 and location/time extras in place of the date
	 * extra.
	 */
	private PendingIntent createForecastDayPendingIntent(int dayIndex, boolean isToday, LocationInfo info, long selectTime) {
		Intent intent = createClickIntent(isToday, -1);
		putForecastExtras(intent, info, selectTime);
		return createPendingIntent(intent, isToday, nextRequestCode());
	}

	private void onMomentModelChanged(LibEvent e) {
		if (Logger.isEnabled) Logger.debug("ClockWidgetController.onMomentModelChange()");
		// Moment changes are ignored while a refresh is in progress.
		if (refreshing) return;

		updateIfIdle();
	}

	private void onLocationChanged(LibEvent e) {
		LocationChangeEvent event = (LocationChangeEvent) e;
		// The new moment is applied only when the event's location matches the current or default
		// location id; the redraw below runs either way.
		if (PathUtils.isEqual(locationModel.getLocationSettings().getCurrentLocationId(), event.locationId) ||
				PathUtils.isEqual(locationModel.getLocationSettings().getDefaultLocationId(), event.locationId)) {
			MomentModel momentModel = locationModel.getMomentModel();
			momentModel.moment.setMoment(event.value);
			momentModel.invalidate();
			momentModel.start();
		}

		updateIfIdle();
	}

	/**
	 * The enabled flag is not used; any orientation-setting change re-measures and redraws.
	 */
	private void onSettingsChanged(boolean enabled) {
		updateWidgetSize(getWidgetOptions());
		updateIfIdle();
	}

	protected void putForecastExtras(Intent intent, LocationInfo location, long time) {
		location.getId();
		intent.putExtra("locationId", locationModel.getLocationSettings().getCurrentLocationId());
		// A time of 0 means that no time extra is added.
		if (time != 0) {
			intent.putExtra("time", Clock.formatTime(time));
		}
		intent.putExtra("appWidgetId", locationModel.getWidgetInfo().widgetId);
	}

	@Override
	public void onOptionsChanged(Bundle options) {
		super.onOptionsChanged(options);
		updateWidgetSize(options);
		// The layout config is rebuilt from the widget's stored info so that the forecast layout
		// follows the new options.
		if (locationModel.getWidgetInfo().widgetType == 6) {
			forecastController.setLayoutConfig(ForecastLayoutConfig.create(getSettings(), getSettings().getInfo(getWidgetId())));
		}
		updateIfIdle();
	}

	@Override
	public void onIntentReceived(Intent intent) {
		super.onIntentReceived(intent);
		// Intents are dropped when there is no location model or the controller is inactive.
		if (this.locationModel == null) return;
		if (!isActive()) return;
		if (intent.hasExtra("extra_target_id") && intent.getIntExtra("extra_target_id", -1) == 3) {
			forecastController.handleIntent(intent);
			return;
		}
		// Any other intent opens the app only if it carries a locationId extra.
		if (intent.getExtras().getString("locationId") == null) return;
		openApp();
	}

	@Override
	public RemoteViews buildViews() {
		String locationId = locationModel.getLocationSettings().getDefaultLocationId();
		LocationInfo info = LocationInfoCollection.requireInfo(locationId);
		// Returning null makes updateViews skip the push, so the widget keeps its previous views.
		if (info == null) {
			Logger.warn("WidgetController.createView(), info is null, locationId=" + locationId + ", skipped");
			return null;
		}

		String label = info.getCityName();
		WidgetInfo widgetInfo = locationModel.getWidgetInfo();
		clockDisplay.setWidgetInfo(widgetInfo);
		clockDisplay.setMomentModel(getLocationModel().getMomentModel());

		int typeId = widgetInfo.widgetType;
		if (typeId == 6) {
			// The selected forecast day comes from the host's widget state and defaults to day 0
			// when that state is absent.
			DaySelection selection = Host.getInstance().getWidgetState();
			int selectedDay = 0;
			if (selection != null) {
				selectedDay = selection.getSelectedDay(widgetInfo.widgetId);
			}
			forecastController.setSelectedDay(selectedDay);
			forecastController.setLayoutConfig(ForecastLayoutConfig.create(getSettings(), params));
			forecastController.setRefreshing(refreshing);
			forecastController.setActive(isActive());
			return forecastController.build();
		}
		// There are four variants: the large flag chooses the _145 family and the bold font
		// setting chooses the _bold member of that family.
		int layoutId = R.layout.clock_widget_layout;
		boolean isBoldText = getSettings().boldFont;
		if (isBoldText) {
			layoutId = R.layout.clock_widget_layout_bold;
		}
		if (isLargeLayout) {
			layoutId = R.layout.clock_widget_layout_145;
			if (isBoldText) layoutId = R.layout.clock_widget_layout_145_bold;
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

		updateBackground(views, R.id.widget_background);

		MomentModel momentModel = getLocationModel().getMomentModel();
		Weather w;
		int locationViewId = 0;

		// Below API 17 the legacy updaters write into the views; above it, ClockViewModel computes
		// every display value.
		if (Build.VERSION.SDK_INT < 17) {
			if (legacyClockView != null) {
				legacyClockView.update(views);
				legacyWidgetHelper.update(views);
			}
			locationViewId = R.id.location_name;
		} else {
			clockDisplay.setLocationName(label);
			ClockViewData viewData = clockDisplay.build();

			RemoteViewsHelper.setVisible(views, R.id.ampm, viewData.ampmVisible);
			// RemoteViews calls setTimeZone on the view by name, so the clock, AM/PM and date all
			// follow the widget's time zone.
			views.setString(R.id.ampm, "setTimeZone", viewData.timeZone);
			applyTextColor(views, R.id.ampm);

			views.setString(R.id.clock, "setTimeZone", viewData.timeZone);
			applyTextColor(views, R.id.clock);
			ClockViewParams clock = viewData.layout.clockParams;

			RemoteViewsHelper.setTextSizePx(views, R.id.clock, clock.textSize);
			views.setViewPadding(R.id.clock, 0, clock.paddingTop, 0, clock.paddingBottom);
			ClockViewParams ampm = viewData.layout.ampmParams;
			views.setViewPadding(R.id.ampm, 0, ampm.paddingTop, 0, ampm.paddingBottom);
			views.setTextViewTextSize(R.id.ampm, 0, ampm.textSize);
			views.setCharSequence(R.id.date, "setFormat24Hour", viewData.dateFormat);
			views.setCharSequence(R.id.date, "setFormat12Hour", viewData.dateFormat);
			views.setString(R.id.date, "setTimeZone", viewData.timeZone);
			applyTextColor(views, R.id.date);

			// The location name goes in one of two slots and the other slot is hidden, so it never
			// shows twice.
			locationViewId = viewData.locationBelow?R.id.location_name_below:R.id.location_name;

			RemoteViewsHelper.setVisible(views, viewData.locationBelow?R.id.location_name:R.id.location_name_below, false);
			RemoteViewsHelper.setVisible(views, R.id.alarm_container, viewData.alarmVisible);
			// The empty gap views are shown only when the alarm row is hidden, and so take its
			// place.
			RemoteViewsHelper.setVisible(views, R.id.underline_box_top_empty_gap, !viewData.alarmVisible);
			RemoteViewsHelper.setVisible(views, R.id.underline_box_bottom_empty_gap, !viewData.alarmVisible);
			if (viewData.alarmVisible) {
				setTextAndColor(views, R.id.alarm_time, viewData.alarmTime);
				RemoteViewsHelper.setColorFilter(views, R.id.alarm_icon, getSettings().alarmIconColor);

				Intent alarmIntent = LocationSettingsNavigator.createSettingsIntent();
				views.setOnClickPendingIntent(R.id.alarm_container, PendingIntent.getActivity(context, 0, alarmIntent, 0));
			}
		}

		RemoteViewsHelper.setVisible(views, locationViewId, true);
		setTextAndColor(views, locationViewId, label);
		w = momentModel.weather;

		String temperatureText = PrecipitationAmounts.formatTemperature(w, false, false);
		// A temperature text of "?" counts as weather not ready: the icon is hidden and "?"
		// replaces the wind text.
		boolean isReady = !"?".equals(temperatureText);

		setTextAndColor(views, R.id.temperature, temperatureText);
		updateWeatherIcon(views, R.id.weather_icon);
		RemoteViewsHelper.setVisible(views, R.id.weather_icon, isReady);

		String wind = PrecipitationAmounts.formatWindSpeed(w);
		String direction = PrecipitationAmounts.formatWindDirection(w);
		// The direction is appended after a space only when it is non-empty, e.g. "5 m/s" and "NW"
		// become "5 m/s NW".
		if (!TextUtils.isEmpty(direction)) wind = wind + " " + direction;

		setTextAndColor(views, R.id.wind, isReady?wind:"?");

		// The buttons container is collapsed with GONE, not just hidden, when the widget's buttons
		// are turned off.
		views.setViewVisibility(R.id.buttons_container, (widgetInfo.areButtonsVisible())?View.VISIBLE:View.GONE);

		applyThemeIcons(views);
		return views;
	}

	@Override
	protected void onDispose() {
		// This reverses onStart and the constructor: the receiver, the listeners and the
		// orientation listener are removed, and the legacy updaters and the alarm cursor are
		// released.
		context.unregisterReceiver(screenOnReceiver);
		locationModel.getMomentModel().eventDispatcher.removeListener(momentListener);
		Host.getInstance().getWidgetState().changeSignal.removeListener(locationListener);
		Host.getInstance().removeOrientationListener(settingsListener);
		if (legacyClockView != null) {
			legacyClockView.stop();
			legacyClockView = null;
			legacyWidgetHelper.stop();
			legacyWidgetHelper = null;
		}
		if (alarmCursor != null) {
			alarmCursor.unregisterContentObserver(alarmObserver);
			alarmCursor.close();
			alarmCursor = null;
		}
		alarmObserver = null;
	}

	@Override
	protected void onStart() {
		// The widget is drawn once before the listeners are attached, so it shows current data
		// without waiting for an event.
		updateIfIdle();

		locationModel.getMomentModel().eventDispatcher.addListener(momentListener);
		Host.getInstance().getWidgetState().changeSignal.addListener(locationListener);
		if (Build.VERSION.SDK_INT < 17) {
			legacyClockView = new ClockWidgetUpdater(this);
			legacyWidgetHelper = new LegacyWidgetHelper(this);
			legacyClockView.start();
			legacyWidgetHelper.start();
			legacyWidgetHelper.setLargeLayout(isLargeLayout);
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		context.registerReceiver(screenOnReceiver, filter);

		// query can return null; in that case the observer is created but never registered.
		alarmCursor = context.getContentResolver().query(AlarmContract.Alarms.CONTENT_URI, null, null, null, null);
		// Alarm changes call updateViews directly on the main handler, rebuilding and pushing
		// without the idle check.
		alarmObserver = new ContentObserver(AndroidApp.getInstance().getMainHandler()) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				Logger.info("ClockWidgetController", "onAlarmsUpdated");
				updateViews();
			}
		};

		if (alarmCursor != null) {
			alarmCursor.registerContentObserver(alarmObserver);
		}
	}

	@Override
	@SuppressLint({"NewApi", "InlinedApi"})
	protected void updateViews() {
		if (Logger.isEnabled) Logger.debug("ClockWidgetController.doUpdateRemoteViews(), id=" + getWidgetId());
		RemoteViews views = buildViews();
		if (views == null) return;

		WidgetInfo widgetInfo = getSettings().getInfo(getWidgetId());
		// Type 6 views already carry their click intents from the forecast controller and are
		// pushed unchanged.
		if (widgetInfo.widgetType == 6) {
			AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
			return;
		}

		PendingIntent pendingIntent = createWidgetPendingIntent();
		views.setOnClickPendingIntent(R.id.root, pendingIntent);

				Intent alarmIntent;
				// KitKat and later open the alarm list; older versions open the set-alarm screen.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
				} else {
					alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
				}
				alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				views.setOnClickPendingIntent(R.id.time, PendingIntent.getActivity(context, 0, alarmIntent, 0));

				Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
				calendarIntent.setComponent(new ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"));
				// The date gets a click handler only if some activity can resolve the calendar
				// intent; otherwise tapping the date falls through to the root handler.
				if (LocationSettingsNavigator.canResolve(context, calendarIntent)) {
					views.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(context, 0, calendarIntent, 0));
				}

		views.setOnClickPendingIntent(R.id.btn_configuration, buildConfigurationPendingIntent());
		bindRefreshButton(views);

		AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
	}
}
