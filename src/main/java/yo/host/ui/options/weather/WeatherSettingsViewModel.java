/*
 * Builds the rows of a weather settings screen (current weather, forecast, location, fix-location
 * and three parameter rows) and publishes each one as an ObservableValue that the view listens to.
 * Clicks on rows 0, 1 and 5 send an ActivityRequest through actionEvents. When that activity
 * returns, handleActivityResult applies the stored changes and rebuilds the rows. Parameter
 * availability comes from the global provider ids in WeatherManager, combined with the
 * per-location provider overrides held by settingsStore. Dialog text goes out through two nullable
 * callbacks that the view assigns, and onCleared disposes every observable and drops both
 * callbacks.
 */
package yo.host.ui.options.weather;

import androidx.lifecycle.ViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.weather.WeatherManager;

import rs.lib.mp.Logger;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.locale.ErrorStrings;

import yo.host.Host;
import yo.host.ui.landscape.menu.action.ActivityRequest;
import yo.host.ui.landscape.menu.action.AlertMessage;
import yo.host.ui.landscape.menu.action.LandscapeUiState;
import yo.host.ui.weather.settings.WeatherSettingsController;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;

public final class WeatherSettingsViewModel extends ViewModel {
	public static final Companion Companion = new Companion(null);
	/**
	 * Holds the selected location and its per-location provider values for the "current" and
	 * "forecast" slots. Every row builder and availability check reads it.
	 */
	private final WeatherSettingsController settingsStore;

	/**
	 * Each observable starts with a placeholder built with available=false. It holds that
	 * placeholder until a builder replaces it, which first happens in onViewCreated.
	 */
	public final ObservableValue<WeatherOptionItem> currentItem;
	public final ObservableValue<WeatherOptionItem> forecastItem;
	public final ObservableValue<LandscapeUiState> fixLocationItem;
	public final ObservableValue<LandscapeUiState> waterTemperatureItem;
	public final ObservableValue<LandscapeUiState> uvIndexItem;
	public final ObservableValue<LandscapeUiState> rainChanceItem;
	public final ObservableValue<WeatherOptionItem> locationItem;
	/**
	 * Carries the requests made by onPropertyClick to the view. The view decides which activity to
	 * open for each request code.
	 */
	public final EventFlow<ActivityRequest> actionEvents;
	/**
	 * Both callbacks are assigned by the view. While one is null, the message is still built but
	 * nothing shows it.
	 */
	public Function1<? super AlertMessage, Unit> onParameterDialog;
	public Function1<? super AlertMessage, Unit> onUseServiceDialog;

	public WeatherSettingsViewModel(){
		this.currentItem = new ObservableValue<WeatherOptionItem>(new WeatherOptionItem(false));
		this.forecastItem = new ObservableValue<WeatherOptionItem>(new WeatherOptionItem(false));
		this.fixLocationItem = new ObservableValue<>(new LandscapeUiState(false));
		this.waterTemperatureItem = new ObservableValue<>(new LandscapeUiState(false));
		this.uvIndexItem = new ObservableValue<>(new LandscapeUiState(false));
		this.rainChanceItem = new ObservableValue<>(new LandscapeUiState(false));
		this.locationItem = new ObservableValue<WeatherOptionItem>(new WeatherOptionItem(false));
		this.actionEvents = new EventFlow<ActivityRequest>(false, 1, null);
		this.settingsStore = new WeatherSettingsController();
	}

	/**
	 * When adjustCurrentForecast is true, the location's stored provider for both slots is reset
	 * first. In every case the global providers are then set to the foreca pair and four rows are
	 * rebuilt. The fix-location row is not rebuilt here.
	 */
	private final void applyWeatherSettings(boolean adjustCurrentForecast) {
		if (adjustCurrentForecast) {
			settingsStore.resetProvider("current");
			settingsStore.resetProvider("forecast");
		}

		// The ids are set before addParameterItems runs, so the availability checks below read
		// these new global values rather than the old ones.
		WeatherManager.setProviderId("current", "foreca-nowcasting");
		WeatherManager.setProviderId("forecast", "foreca");
		this.addParameterItems();
		this.addCurrentItem();
		this.addForecastItem();
		this.addLocationItem();
	}

	/**
	 * Exact string match against the two foreca ids and "yrno". A null id matches none of them.
	 * Only hasRainChance uses this wider set.
	 */
	private final boolean isKnownProvider(String providerId) {
		return Intrinsics.areEqual("foreca", providerId) || Intrinsics.areEqual("foreca-nowcasting", providerId) || Intrinsics.areEqual("yrno", providerId);
	}

	private final void addCurrentItem() {
		// Id 0 is the value onPropertyClick maps to request code 1.
		currentItem.setValue(new WeatherOptionItem(true, 0, ErrorStrings.get("Current weather")));
	}

	/**
	 * Example: if the forecast id is null, or getProviderName returns null for it, the subtitle
	 * stays "Default". Otherwise the subtitle is the provider's display name.
	 */
	private final void addForecastItem() {
		String providerId = WeatherManager.getProviderId("forecast");
		String subtitle = ErrorStrings.get("Default");
		if(providerId != null) {
			String name = WeatherManager.getProviderName(providerId);
			subtitle = name == null ? ErrorStrings.get("Default") : name;
		}
		WeatherOptionItem option = new WeatherOptionItem(true, 1, ErrorStrings.get("Weather forecast"));
		option.subtitle = subtitle;
		forecastItem.setValue(option);
	}

	private final void addLocationItem() {
		// With no stored location the subtitle stays null, but the row is still published as
		// available with id 5.
		String subtitle = null;
		LocationInfo cityInfo = settingsStore.getLocation();
		if (cityInfo != null) {
			subtitle = cityInfo.getName();
		}
		locationItem.setValue(new WeatherOptionItem(true, 5, subtitle));
	}

	private final void addFixLocationItem() {
		// This row is built only in onViewCreated. Its enabled flag therefore reflects the
		// selected location at that moment and is not refreshed by the other rebuild paths.
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		ObservableValue<LandscapeUiState> fixLocation = this.fixLocationItem;
		LandscapeUiState state = new LandscapeUiState(true);
		state.label = ErrorStrings.get("Fix Weather");
		// The report button works only while the selected location id is "#home".
		state.enabled = Intrinsics.areEqual("#home", locationManager.getSelectedId());
		fixLocation.setValue(state);
	}

	private final void addParameterItems() {
		// Water temperature and UV share one availability check; rain chance uses its own, looser
		// one. An available parameter is shown on and fixed; an unavailable one can be switched on,
		// which offers the provider that has it (the view reads enabled that way).
		boolean isAvailable = isWaterAndUvAvailable();

		// Example: global forecast "foreca", global current "foreca-nowcasting" and no overrides
		// make isAvailable true, so both the water and UV rows get enabled=false.
		ObservableValue<LandscapeUiState> waterTemp = waterTemperatureItem;
		LandscapeUiState state = new LandscapeUiState(true, 2, ErrorStrings.get("Water temperature"));
		state.enabled = !isAvailable;
		waterTemp.setValue(state);

		ObservableValue<LandscapeUiState> uvIndex = uvIndexItem;
		state = new LandscapeUiState(true, 3, ErrorStrings.get("UV index"));
		state.enabled = !isAvailable;
		uvIndex.setValue(state);

		// This check passes in more cases than the water/UV one because "yrno" also counts. Rain
		// chance can therefore be available while water and UV are not.
		boolean isForecastAvailable = hasRainChance();
		ObservableValue<LandscapeUiState> rainChance = rainChanceItem;
		state = new LandscapeUiState(true, 4, ErrorStrings.get("Rain chance"));
		state.enabled = !isForecastAvailable;
		rainChance.setValue(state);
	}

	/**
	 * Codes 1 and 2 (current and forecast screens) first apply the pending changes in
	 * settingsStore. Code 3 (location screen) only rebuilds the rows. Any other code returns false
	 * and leaves the rows untouched.
	 */
	public final boolean handleActivityResult(int requestCode) {
		Logger.logDebug("WeatherSettingsViewModel", Intrinsics.stringPlus("handleActivityResult: ", requestCode));
		if (requestCode != 1 && requestCode != 2) {
			if (requestCode != 3) {
				return false;
			}
		} else {
			settingsStore.applyChanges();
		}

		this.addCurrentItem();
		this.addForecastItem();
		this.addParameterItems();
		this.addLocationItem();
		return true;
	}

	public final boolean hasRainChance() {
		// The global half uses resolveProviderId, while the water/UV check uses getProviderId.
		boolean isKnownProvider = isKnownProvider(WeatherManager.resolveProviderId("forecast"));
		String actualProvider = settingsStore.getLocationValue("forecast");
		// Either source is enough. Example: resolved global "yrno" with a location override "x"
		// gives true, because the known global provider wins.
		return (actualProvider != null && isKnownProvider(actualProvider)) || isKnownProvider;
	}

	public final boolean isWaterAndUvAvailable() {
		// Both global slots must be foreca ids.
		boolean globalAvailable = isForecaProvider(WeatherManager.getProviderId("forecast")) && isForecaProvider(WeatherManager.getProviderId("current"));
		String currentOverride = settingsStore.getLocationValue("current");
		String forecastOverride = settingsStore.getLocationValue("forecast");
		// A missing override does not block availability, but any non-foreca override does.
		// Example: a current override "yrno" makes the result false even when both global ids are
		// foreca.
		boolean overridesAvailable =
				(currentOverride == null || isForecaProvider(currentOverride)) &&
						(forecastOverride == null || isForecaProvider(forecastOverride));

		return globalAvailable && overridesAvailable;
	}

	/**
	 * Matches only the two foreca ids, and null gives false. "yrno" is not accepted here.
	 */
	public final boolean isForecaProvider(String providerId) {
		return Intrinsics.areEqual("foreca", providerId) || Intrinsics.areEqual("foreca-nowcasting", providerId);
	}

	/**
	 * Nothing is built when before is false. Otherwise the message names the row's label and
	 * foreca's display name in two paragraphs, separated by a blank line.
	 */
	public final void showParameterWarning(boolean before, LandscapeUiState state) {
		if (!before) {
			return;
		}

		CharSequence title = state.label;
		String serviceMessage1 = ErrorStrings.format("Parameter \"{0}\" is provided by \"{1}\" weather service only.", String.valueOf(title), WeatherManager.getProviderName("foreca"));
		String serviceMessage2 = ErrorStrings.format("Receive weather from \"{0}\"?", WeatherManager.getProviderName("foreca"));
		AlertMessage event = new AlertMessage();
		event.message = serviceMessage1 + "\n\n" + serviceMessage2;
		Function1<? super AlertMessage, Unit> onParameterDialog = this.onParameterDialog;
		if (onParameterDialog != null) {
			onParameterDialog.invoke(event);
		}
	}

	/**
	 * Callers must only use this once a location is stored. Otherwise it throws
	 * IllegalStateException instead of returning null.
	 */
	public final LocationInfo getCityInfo() {
		LocationInfo location = settingsStore.getLocation();
		if (location == null) {
			throw new IllegalStateException("Required value was null.");
		}
		return location;
	}

	public final void reloadSettings() {
		this.applyWeatherSettings(true);
	}

	public final void refreshParameters() {
		this.addParameterItems();
	}

	/**
	 * Row ids 0, 1 and 5 map to request codes 1, 2 and 3, which are the codes handleActivityResult
	 * accepts. Any other id leaves the code at -1, and the request is emitted anyway.
	 */
	public final void onPropertyClick(int i) {
		Logger.logDebug("WeatherSettingsViewModel", Intrinsics.stringPlus("onPropertyClick: ", i));
		int requestCode = -1;
		switch (i) {
			case 0: {
				requestCode = 1;
				break;
			}
			case 1: {
				requestCode = 2;
				break;
			}
			case 5: {
				requestCode = 3;
				break;
			}
		}

		ActivityRequest request = new ActivityRequest(requestCode, null, 2, null);
		EventFlow<ActivityRequest> eventFlow = this.actionEvents;
		eventFlow.emit(request);
	}

	/**
	 * refreshLocation runs first so that the location row, the overrides and the availability
	 * checks all read the current location. This is the only place that builds every row,
	 * including fix-location.
	 */
	public final void onViewCreated() {
		Logger.logDebug("WeatherSettingsViewModel", "onViewCreated");
		this.settingsStore.refreshLocation();
		this.addCurrentItem();
		this.addForecastItem();
		this.addFixLocationItem();
		this.addParameterItems();
		this.addLocationItem();
	}

	/**
	 * Only logs; the view model keeps its state across view recreation.
	 */
	public final void onViewDestroyed() {
		Logger.logDebug("WeatherSettingsViewModel", "onViewDestroyed");
	}

	public final void onRefresh() {
		this.addParameterItems();
	}

	/**
	 * If either stored override names a provider other than foreca, the view is asked through
	 * onUseServiceDialog whether to switch this city to foreca. Otherwise the foreca settings are
	 * applied at once, without resetting the overrides.
	 */
	public final void checkServiceChange() {
		String currentOverride = settingsStore.getLocationValue("current");
		String forecastOverride = settingsStore.getLocationValue("forecast");

		boolean isForecaIssue =
				(forecastOverride != null && !isForecaProvider(forecastOverride)) ||
						(currentOverride != null && !isForecaProvider(currentOverride));
		// Example: a forecast override "yrno" sets isForecaIssue and shows the dialog. A null or
		// "foreca" override on both slots skips the dialog.
		if (!isForecaIssue) {
			this.applyWeatherSettings(false);
			return;
		}

		AlertMessage event = new AlertMessage();
		String provider = WeatherManager.getProviderName("foreca");
		String cityName = null;
		LocationInfo cityInfo = settingsStore.getLocation();
		if (cityInfo != null) {
			cityName = cityInfo.getName();
		}

		// If no location is stored, cityName is still null when it goes into the formatted
		// message.
		event.message = ErrorStrings.format("Do you want to use \"{0}\" for \"{1}\"?", provider, cityName);
		Function1<? super AlertMessage, Unit> onUseServiceDialog = this.onUseServiceDialog;
		if (onUseServiceDialog != null) {
			onUseServiceDialog.invoke(event);
		}
	}

	/**
	 * Disposes all seven observables and the event flow, and drops both callbacks so the view
	 * model no longer refers to the view's handlers.
	 */
	@Override
    protected void onCleared() {
		waterTemperatureItem.dispose();
		uvIndexItem.dispose();
		rainChanceItem.dispose();
		currentItem.dispose();
		forecastItem.dispose();
		fixLocationItem.dispose();
		actionEvents.dispose();
		onParameterDialog = null;
		onUseServiceDialog = null;
		locationItem.dispose();
		super.onCleared();
	}

	public static final class Companion {
		private Companion() {
		}

		public /* synthetic */ Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
