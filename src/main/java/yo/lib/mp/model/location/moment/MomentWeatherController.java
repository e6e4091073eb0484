/*
 * Computes the Weather shown for a moment model's moment. Depending on the moment's offset from
 * the clock, it copies the current observation, uses a nowcast or forecast interval blended toward
 * the next one, or clears the weather, and then lays user-set sky conditions and an override
 * Weather on top. Ticks, moment changes, override changes and global weather-manager state all
 * lead to requestUpdate, which marks the moment's weather delta dirty and clears started so that
 * the next start() runs runFullUpdate. Listener changes and deferred work are posted to the
 * location's thread controller or the platform's alternate queue, and package-level task classes
 * reach private state through the static accessors.
 */
package yo.lib.mp.model.location.moment;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.weather.entity.StringEntity;
import app.weather.ForecastInterval;
import app.weather.Weather;
import app.weather.WeatherData;
import app.weather.WeatherManager;
import app.weather.forecast.ThunderstormEntity;
import app.weather.forecast.Conditions;
import app.weather.forecast.PrecipitationData;
import app.weather.forecast.Wind;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.RsError;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import yo.lib.mp.model.location.weather.CurrentWeatherLoader;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.ForecastWeatherLoader;

/**
 * Controls weather displayed for a specific location at a specific moment.
 */
public final class MomentWeatherController {

	public static final Companion Companion = new Companion();

	private final MomentModel momentModel;
	/**
	 * Target that every apply, blend and merge step writes into in place; it is only set by the
	 * constructor, so callers keep seeing the same instance.
	 */
	private Weather weather;
	/**
	 * Private copy of WeatherManager.globalData, replaced only on the thread controller by
	 * syncWeatherSet; its expiry decides whether user settings are applied in applyWeatherSource
	 * and SyncTask.
	 */
	private final WeatherData weatherCollection = new WeatherData();
	/**
	 * Created lazily by getOverrideWeather; any field it provides replaces the computed value in
	 * mergeOverrides, and its change signal triggers a RefreshTask.
	 */
	private Weather overrideWeather;
	/**
	 * Copy of weather taken in applyWeatherSource before user settings are applied, so it holds
	 * the source weather without user sky values; null until the location is first available
	 * there.
	 */
	private Weather snapshotWeather;
	/**
	 * -1 until setMomentIndex is first called; repeated indices are ignored.
	 */
	private int momentIndex = -1;
	private boolean active;
	/**
	 * Set after runFullUpdate in start() and cleared by requestUpdate, so each request lets
	 * start() recompute once.
	 */
	private boolean started;
	private boolean disposed;
	/**
	 * Compared by SyncTask with the next nowcast interval; dispose clears it.
	 */
	private ForecastInterval pendingMoment;

	private final LibEventListener<LibEvent> weatherListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			// Posting a RefreshTask instead of calling requestUpdate directly runs the update on
			// the location's thread controller.
			momentModel.location.getThreadController().post(new RefreshTask(MomentWeatherController.this));
		}
	};

	private final LibEventListener<LibEvent> stateListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			// Registered on WeatherManager.listeners by NowcastingToggle while the controller is
			// active.
			syncWeatherSet();
		}
	};

	private final LibEventListener<LibEvent> tickListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			requestUpdate();
		}
	};

	private final LibEventListener<LibEvent> dirtyListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			if (disposed) {
				// Reports instead of throwing, so a late change event after dispose does not
				// update the model.
				CrashReporter.Companion.report(new IllegalStateException("MomentWeatherController already disposed"));
				return;
			}
			momentModel.getOrCreateDelta().weather = true;
			requestUpdate();
		}
	};

	private final LibEventListener<LibEvent> momentListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			// Attached to the moment's dispatcher only while nowcasting is enabled, by
			// NowcastingSwitchTask.
			momentModel.location.getThreadController().post(new SyncTask(MomentWeatherController.this));
		}
	};

	public MomentWeatherController(MomentModel momentModel, Weather weather) {
		this.momentModel = momentModel;
		this.weather = weather;
	}

	/**
	 * Subscribes to or unsubscribes from moment changes depending on
	 * whether the nowcasting provider is used and the moment is active.
	 */
	private void scheduleNowcastingSwitch() {
		String providerId = momentModel.location.weather.current.getSource();
		// String.valueOf turns a null source into "null", so the comparison is false rather than
		// throwing.
		boolean nowcastingEnabled = momentModel.getMoment().isLive() && "foreca-nowcasting".equals(String.valueOf(providerId));
		momentModel.location.getThreadController().post(new NowcastingSwitchTask(nowcastingEnabled));
	}

	/**
	 * Main update logic
	 */
	private void updateWeatherByTime() {
		// Cleared first so branches that never call setCurrentLocationInfo keep no precipitation
		// info from an earlier update.
		weather.precipitation.reset();
		if (momentModel.getMoment().isLive()) {
			applyWeatherSource();
			return;
		}
		LocationWeather set = momentModel.location.weather;
		long momentTime = momentModel.getMoment().getTime();
		long now = Clock.now();
		long dt = momentTime - now;
		// Example: a moment 90 minutes ahead gives dt = 5,400,000 ms and dtHours = 1.5.
		float dtHours = dt / 1000.0f / 60 / 60;
		// Past moments: within half an hour (for example -20 minutes, dtHours ≈ -0.33) the current
		// observation is copied as is; anything older clears the weather.
		if (dtHours <= 0) {
			if (Math.abs(dtHours) < 0.5f) {
				applyCurrentLocation();
				return;
			}
			weather.clear();
			return;
		}

		ForecastWeatherLoader forecast = set.forecast;
		ForecastInterval momentInterval = forecast.findIntervalAt(momentTime);
		// Here dtHours is positive, so this branch covers moments less than half an hour ahead,
		// which blend the current source toward the forecast interval.
		if (Math.abs(dtHours) < 0.5f) {
			if (momentInterval == null) {
				applyWeatherSource();
				return;
			}
			boolean isForeca = "foreca".equals(forecast.getProviderId());
			float nowF = now;
			float hourMs = 3600000L;
			long roundedStart = (long)(0.0f * hourMs + nowF);
			// The window ends half an hour after now.
			long endTime = (long)(hourMs * 0.5f + nowF);
			long startTime = now;
			if (isForeca) {
				if (dtHours > 0.5f) {
					applyMomentWeather(momentTime, momentInterval);
					return;
				}
				endTime = (long)(nowF + 1.8E06F);
			} else {
				if (dtHours < 0.0f) {
					applyWeatherSource();
					return;
				}
				startTime = roundedStart;
			}
			// Example: a moment 15 minutes ahead in a 30-minute window gives alpha = 900,000 /
			// 1,800,000 = 0.5 and timeIntervalMin = 30.
			long timeInterval = endTime - startTime;
			float alpha = (momentTime - startTime) / (float)timeInterval;
			long timeIntervalMin = (long)(((double)timeInterval) / 60000);
			interpolateWeather(alpha, momentInterval, timeIntervalMin);
			return;
		}

		// when moment is before the first forecast interval
		ForecastInterval firstInterval = null;
		if (!forecast.getIntervals().isEmpty()) firstInterval = forecast.getIntervals().get(0);

		// A moment earlier than the first forecast interval, with no interval covering it, falls
		// back to the current source.
		boolean hourRiseNeeded = momentInterval == null && firstInterval != null && momentTime < firstInterval.getStartTime();
		if (hourRiseNeeded) {
            applyWeatherSource();
            return;
        }

		if (!forecast.isEnabled()) {
			weather.clear();
			return;
		}
		if (momentInterval == null) {
			weather.clear();
			return;
		}
		// Anything further ahead uses its covering interval, blended toward the next one.
		applyMomentWeather(momentTime, momentInterval);
	}

	private void runFullUpdate() {
		// Order matters: base weather first, then overrides, then refresh. Merging before
		// updateWeatherByTime would be overwritten by its copyFrom calls.
		scheduleNowcastingSwitch();
		updateWeatherByTime();
		mergeOverrides();
		weather.refresh();
	}

	/**
	 * The static accessors below give SyncTask and NowcastingToggle access to private state.
	 */
	public static ForecastInterval peekNowcastMoment(MomentWeatherController controller) {
		return controller.findNowcastMoment();
	}

	public static ForecastInterval getPendingMoment(MomentWeatherController controller) {
		return controller.pendingMoment;
	}

	public static MomentModel getMomentModel(MomentWeatherController controller) {
		return controller.momentModel;
	}

	public static LibEventListener<LibEvent> getStateListener(MomentWeatherController controller) {
		return controller.stateListener;
	}

	public static WeatherData getWeatherCollection(MomentWeatherController controller) {
		return controller.weatherCollection;
	}

	public static boolean isDisposed(MomentWeatherController controller) {
		return controller.disposed;
	}

	public static void applyUserSettingsFor(MomentWeatherController controller) {
		controller.applyUserSettings();
	}

	public static void syncWeatherSetFor(MomentWeatherController controller) {
		controller.syncWeatherSet();
	}

	public static void applyMoment(MomentWeatherController controller, ForecastInterval forecastInterval) {
		controller.applyLatestForecast(forecastInterval);
	}

	public void setActive(boolean value) {
		// A repeated value is a no-op, so listeners are never added twice.
		if (active == value) return;
		active = value;
		// Registration with WeatherManager happens on the platform's alternate queue, not inline.
		PlatformKt.getPlatformFactoryAlt().post(new NowcastingToggle(value, this));
		if (value) {
			momentModel.location.ticker.addListener(tickListener);
			momentModel.getMoment().changeSignal.addListener(dirtyListener);
			requestUpdate();
		} else {
			momentModel.location.ticker.removeListener(tickListener);
			momentModel.getMoment().changeSignal.removeListener(dirtyListener);
		}
	}

	public void setMomentIndex(int i) {
		if (momentIndex == i) return;
		momentIndex = i;
		// The update is deferred to the thread controller rather than run inside this setter.
		momentModel.location.getThreadController().post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				requestUpdate();
				return Unit.INSTANCE;
			}
		});
	}

	public void start() {
		// Runs at most once until requestUpdate clears started again.
		if (started) return;
		runFullUpdate();
		started = true;
	}

	public void dispose() {
		// Set first so listeners that still fire afterwards report instead of updating.
		disposed = true;
		setActive(false);
		Weather override = overrideWeather;
		if (override != null) {
			override.changeSignal.removeListener(weatherListener);
			overrideWeather = null;
		}
		// Queued NowcastingSwitchTask instances check disposed, so they cannot add momentListener
		// back after this removal.
		PlatformKt.getPlatformFactoryAlt().post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				Moment moment = momentModel.getMoment();
				if (moment == null) throw new IllegalStateException("Required value was null.");
				if (moment.dispatcher.hasListener(momentListener)) moment.dispatcher.removeListener(momentListener);
				return Unit.INSTANCE;
			}
		});
		pendingMoment = null;
	}

	public Weather getOverrideWeather() {
		// Lazily created and subscribed, so edits to the returned object trigger a refresh.
		if (overrideWeather == null) {
			Weather w = new Weather();
			w.changeSignal.addListener(weatherListener);
			overrideWeather = w;
		}
		return overrideWeather;
	}

	public Weather getSnapshotWeather() {
		return snapshotWeather;
	}

	/**
	 * Requests to refresh/sync weather.
	 */
	public void requestUpdate() {
		// After disposal it reports and returns without marking anything dirty.
		if (disposed) {
			CrashReporter.Companion.report(new IllegalStateException("MomentWeatherController already disposed"));
			return;
		}
		// Pending thread-controller tasks are flushed before the delta is marked.
		momentModel.location.getThreadController().flush();
		started = false;
		momentModel.getOrCreateDelta().weather = true;
	}

	public void setOverrideWeather(Weather w) {
		overrideWeather = w;
		// A null value is accepted and makes mergeOverrides skip overrides.
		if (w != null) {
			EventFlow<LibEvent> changeSignal = w.changeSignal;
			if (changeSignal != null) changeSignal.addListener(weatherListener);
		}
		requestUpdate();
	}

	private void interpolateWeather(float alpha, ForecastInterval momentInterval, long timeIntervalMin) {
		// The current source is written into weather first, then blended toward the interval's
		// weather by alpha.
		applyWeatherSource();
		Weather toWeather = momentInterval.getWeather();
		blendWeather(alpha, weather, toWeather, timeIntervalMin);
	}

	private void blendWeather(float alpha, Weather toW, Weather fromW, long min) {
		// toW is the weather modified in place and fromW is the weather blended toward.
		Weather w = toW;
		Weather f = fromW;
		float a = alpha;
		w.temperature.blendFrom(f.temperature, a);
		Wind wind = w.wind;
		Wind fromWind = f.wind;
		wind.speed.blendFrom(fromWind.speed, a);
		wind.gusts.blendFrom(fromWind.gusts, a);
		wind.direction.blendFrom(fromWind.direction, a);
		w.pressure.blendFrom(f.pressure, a);
		w.humidity.blendFrom(f.humidity, a);
		float dPoint = 40;
		// Visibility and clouds move only in the last 40 minutes of the span. Example: min = 60, a
		// = 0.5 gives dt = 30 - 20 = 10 and vn = 0.25. With a = 0.25, dt = -5, so the method
		// returns with both unchanged.
		float dt = (long)(a * min) - (min - dPoint);
		float vn = dt / dPoint;
		if (vn > 1) vn = 1;
		if (vn < 0) return;
		w.visibility.blendFrom(f.visibility, vn);
		StringEntity v1 = w.sky.clouds;
		StringEntity v2 = f.sky.clouds;
		// When cloud types differ, the primary type is kept, the target goes into cloudsSecondary,
		// and vn sets how far the secondary shows.
		if (!Objects.equals(v1.getValue(), v2.getValue())) {
			w.sky.setCloudFactor(vn);
			w.sky.cloudsSecondary.copyFrom(v2);
		}
	}

	private void applyLatestForecast(ForecastInterval forecastInterval) {
		LocationWeather set = momentModel.location.weather;
		// Precipitation info comes from the current observation, while the weather values come
		// from the interval evaluated at now.
		setCurrentLocationInfo(set.current);
		long now = Clock.now();
		ForecastWeatherLoader forecast = set.forecast;
		applyMomentWeather(now, forecastInterval);
		// Overwrites the providerId that applyMomentWeather just set.
		weather.providerId = forecast.getFallbackProviderId();
	}

	private void applyMomentWeather(long now, ForecastInterval forecastInterval) {
		ForecastWeatherLoader forecast = momentModel.location.weather.forecast;
		weather.copyFrom(forecastInterval.getWeather());
		RsError error = forecast.error;
		// A forecast-level error is attached to the copied interval weather.
		if (error != null) weather.setError(error);
		weather.refresh();
		weather.setThunderstorm(false);
		long updateTime = forecastInterval.updateTimeMillis;
		// A missing interval update time is reported and replaced by the forecast's last update
		// time.
		if (Clock.isUnset(updateTime)) {
			CrashReporter.Companion.report(new IllegalStateException("updateTime missing"));
			updateTime = forecast.getLastUpdateTime();
		}
		weather.updateTime.timeMillis = updateTime;
		// A missing requestId is reported but still passed to setSource.
		if (forecastInterval.requestId == null) {
			CrashReporter.Companion.report(new IllegalStateException("requestId missing"));
		}
		String requestId = forecastInterval.requestId;
		weather.setSource(requestId);
		weather.providerId = forecast.getProviderId();
		weather.link = forecast.getLink();
		ForecastInterval nextInterval = forecastInterval.next;
		// The last interval has no successor, so the copied weather stays unblended.
		if (nextInterval == null) return;
		long interval = forecastInterval.getEndTime() - forecastInterval.getStartTime();
		// Example: interval 12:00 to 13:00 at 12:15 gives alpha = 0.25 and timeIntervalMin = 60.
		float alpha = (float)(now - forecastInterval.getStartTime()) / interval;
		Weather toWeather = nextInterval.getWeather();
		long timeIntervalMin = (long)(((double)interval) / 60000);
		blendWeather(alpha, weather, toWeather, timeIntervalMin);
	}

	private void applyCurrentLocation() {
		CurrentWeatherLoader current = momentModel.location.weather.current;
		weather.copyFrom(current.weather);
		weather.setThunderstorm(current.isOutdated());
		weather.setSource("current");
		weather.providerId = current.getSource();
		weather.link = current.getLink();
	}

	private void applyWeatherSource() {
		updateFromLocation();
		if (momentModel.location.isAvailable()) {
			Weather w = snapshotWeather;
			if (w == null) {
				w = new Weather();
				snapshotWeather = w;
			}
			w.copyFrom(weather);
			// User settings apply only while the local copy of global data is not expired.
			if (!weatherCollection.isExpired()) applyUserSettings();
		}
	}

	private void updateFromLocation() {
		CurrentWeatherLoader current = momentModel.location.weather.current;
		// With the observation outdated, the forecast interval at now is used when one exists.
		if (current.isOutdated() ) {
			updateFromCurrentMoment();
			return;
		}
		ForecastInterval nowcast;
		// The nowcast interval is used only when the current source is the nowcasting provider and
		// findNowcastMoment returns one; otherwise the observation is copied.
		if ("foreca-nowcasting".equals(current.getSource())) {
			nowcast = findNowcastMoment();
			if (nowcast != null) {
				applyLatestForecast(nowcast);
				return;
			}
		}
		applyCurrentLocation();
	}

	private void updateFromCurrentMoment() {
		long now = Clock.now();
		LocationWeather set = momentModel.location.weather;
		CurrentWeatherLoader current = set.current;
		ForecastWeatherLoader forecast = set.forecast;
		// With no interval covering now, the method falls back to copying the observation.
		ForecastInterval momentInterval = forecast.findIntervalAt(now);
		if (momentInterval == null) {
			applyCurrentLocation();
			return;
		}
		setCurrentLocationInfo(current);
		applyMomentWeather(now, momentInterval);
	}

	private void setCurrentLocationInfo(CurrentWeatherLoader current) {
		app.weather.PrecipitationData pdata = weather.precipitation;
		pdata.description = "current";
		pdata.error = current.weather.getError();
		pdata.isRaining = current.isRaining();
		pdata.isSnowing = current.isOutdated();
		pdata.durationMs = current.getDurationMs();
	}

	private ForecastInterval findNowcastMoment() {
		LocationWeather set = momentModel.location.weather;
		CurrentWeatherLoader current = set.current;
		long nowMs = Clock.now();
		// currentMs is now minus the loader's duration, clamped at 0 below.
		long currentMs = nowMs - current.getDurationMs();
		// An observation time ahead of the clock gives 0, which then falls below the threshold.
		if (currentMs < 0) currentMs = 0;

		// 15 minutes is 900,000 ms; a smaller currentMs yields no nowcast.
		final long transitionMs = 15 * 60 * 1000;

		if (currentMs < transitionMs) return null;

		ForecastWeatherLoader forecast = set.forecast;
		// nowcasting intervals come only from the Foreca forecast
		if (!"foreca".equals(forecast.getProviderId())) return null;

		ForecastInterval momentInterval = forecast.findIntervalAt(nowMs);
		if (momentInterval == null) return null;

		long interval = momentInterval.getEndTime() - momentInterval.getStartTime();
		// Accepted when currentMs is at least 3,600,000 ms or the interval lasts at most 1,800,000
		// ms. For example, currentMs of 20 minutes with a 60-minute interval returns null, while a
		// 30-minute interval is returned.
		boolean isFull = currentMs >= 60 * 60 * 1000 || interval <= 30 * 60 * 1000;
		return isFull ? momentInterval : null;
	}

	private void syncWeatherSet() {
		final WeatherData source = WeatherManager.globalData;
		// Expired global data is ignored and the local copy keeps its old value.
		if (source.isExpired()) return;
		final WeatherData copy = new WeatherData();
		// The copy is taken now, so later changes to globalData before the task runs do not leak
		// in.
		copy.copyFrom(source);
		final Function0<Unit> weatherSetTask = new Function0<Unit>() {
			@Override
			public Unit invoke() {
				// Disposal can happen between posting and running, so this is checked again.
				if (disposed) return Unit.INSTANCE;
				MomentWeatherController.this.weatherCollection.copyFrom(copy);
				requestUpdate();
				return Unit.INSTANCE;
			}
		};
		momentModel.location.getThreadController().post(weatherSetTask);
	}

	private void applyUserSettings() {
		Conditions sky = weather.sky;
		// Read before user values overwrite the sky; it decides the default intensity below.
		boolean hasPrecipitation = sky.precipitation.hasData();

		// Reads WeatherManager.globalData directly, not the local copy.
		Conditions userSky = WeatherManager.globalData.conditions.sky;
		StringEntity clouds = userSky.clouds;
		StringEntity description = userSky.description;
		ThunderstormEntity thunderstorm = userSky.thunderstorm;
		PrecipitationData precipitation = userSky.precipitation;

		if (clouds.isProvided()) {
			sky.clouds.setValue(clouds.getValue());
			// A cloud factor of 0 stops a cloudsSecondary blend left over from blendWeather from
			// showing over the user's choice.
			sky.setCloudFactor(0.0f);
			sky.clouds.source = "user";
		}
		if (description.isProvided()) {
			sky.description.copyFrom(description);
			sky.description.source = "user";
		}
		if (thunderstorm.isProvided()) {
			sky.thunderstorm.copyFrom(thunderstorm);
			sky.thunderstorm.source = "user";
		}
		if (precipitation.isProvided()) {
			sky.precipitation.copyFrom(precipitation);
			// With no precipitation data before and no user intensity, intensity defaults to
			// "regular".
			if (!hasPrecipitation && precipitation.intensity == null) sky.precipitation.intensity = "regular";
			sky.precipitation.source = "user";
		}
	}

	private void mergeOverrides() {
		Weather w = overrideWeather;

		if (w == null) return;

		// Availability can only be raised to true by the override, never lowered.
		if (w.available) weather.available = true;

		// Temperature
		if (w.temperature.isProvided()) {
			weather.temperature.copyFrom(w.temperature);
		}

		// Sky
		if (w.sky.clouds.getValue() != null) weather.sky.clouds.copyFrom(w.sky.clouds);
		if (w.sky.precipitation.isProvided()) {
			weather.sky.precipitation.copyFrom(w.sky.precipitation);
			// A precipitation override resets visibility, but a visibility override applied later
			// still wins.
			weather.visibility.reset();
		}
		if (w.sky.thunderstorm.isProvided()) {
			weather.sky.thunderstorm.copyFrom(w.sky.thunderstorm);
			weather.sky.description.setValue("Thunderstorm");
			// This runs after the clouds override, so a true thunderstorm forces overcast clouds
			// over it.
			if (w.sky.thunderstorm.getValue()) weather.sky.clouds.setValue("overcast");
		}
		if (w.wind.speed.isProvided()) {
			weather.wind.speed.copyFrom(w.wind.speed);
			weather.wind.speed.calm = w.wind.speed.calm;
			// Gusts are copied together with speed, even if the override gives no gusts.
			weather.wind.gusts.copyFrom(w.wind.gusts);
		}
		if (w.wind.direction.isProvided()) {
			weather.wind.direction.copyFrom(w.wind.direction);
			weather.wind.direction.source = w.wind.direction.source;
		}
		if (w.visibility.isProvided()) {
			weather.visibility.copyFrom(w.visibility);
		}
		if (w.humidity.isProvided()) {
			weather.humidity.copyFrom(w.humidity);
		}
	}

	private final class NowcastingSwitchTask implements Function0<Unit> {
		private final boolean nowcastingEnabled;

		NowcastingSwitchTask(boolean nowcastingEnabled) {
			this.nowcastingEnabled = nowcastingEnabled;
		}

		@Override
		public Unit invoke() {
			if (disposed) return Unit.INSTANCE;
			Moment moment = momentModel.getMoment();
			if (moment == null) throw new IllegalStateException("Required value was null.");

			// No-op when the listener state already matches, so repeated switches are harmless.
			if (nowcastingEnabled == moment.dispatcher.hasListener(momentListener)) return Unit.INSTANCE;

			if (nowcastingEnabled) moment.dispatcher.addListener(momentListener);
			else moment.dispatcher.removeListener(momentListener);
			return Unit.INSTANCE;
		}
	}

	public static final class Companion {
		private Companion() {}
	}

}
