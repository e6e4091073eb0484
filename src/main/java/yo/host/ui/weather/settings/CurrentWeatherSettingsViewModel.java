/*
 * Backs the screen where the user chooses where current weather comes from, either for the home
 * location or for one location passed in by id. It keeps the displayed rows in one observable list
 * that the view renders. onViewCreated must run first. It resolves the location, sets the title,
 * builds the provider rows through CurrentWeatherProviderListController and, when allowed, starts
 * a StationListController whose state callbacks rebuild the station part of that list. Clicks flip
 * the selected flags in the shared list and record the choice in WeatherSettingsController, and
 * the view hears of every change only through the listener functions it registers. On back press
 * the view model decides whether to save, show the forecast prompt, ask a yes/no question, or let
 * the view close.
 */
package yo.host.ui.weather.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import app.weather.WeatherManager;
import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.geo.LatLng;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.thread.ThreadUtil;
import yo.host.Host;
import yo.host.settings.UnlimitedAccessManager;
import yo.host.ui.landscape.menu.action.ActivityRequest;
import yo.host.ui.landscape.menu.action.AlertMessage;
import yo.host.ui.landscape.menu.action.FooterState;
import yo.host.ui.weather.map.StationsMapViewModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.Station;

public final class CurrentWeatherSettingsViewModel extends ViewModel {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Builds the warning shown before a private or MADIS station is used: a reliability
         * notice, a blank line, then a question naming the station. The name is "id name" unless
         * the id equals the name, so id "K1" with name "Hill" gives "K1 Hill", while id and name
         * both "Hill" give just "Hill". trimIndent removes the surrounding blank lines and
         * indentation.
         */
        public final String buildConfirmMessage(Station stationInfo) {
            Intrinsics.checkNotNullParameter(stationInfo, "stationInfo");
            String name = stationInfo.getId() + " " + stationInfo.getName();
            if (Intrinsics.areEqual(stationInfo.getId(), stationInfo.getName())) {
                name = stationInfo.getName();
                // The id and name are equal here, so a null name means both are null, and an empty
                // string is shown instead.
                if (name == null) {
                    name = "";
                }
            }
            return StringsKt.trimIndent("\n     " + ErrorStrings.format("Private Weather Stations may not be reliable.") + "\n\n\n     ") + ErrorStrings.format("Do you really want to receive the weather from \"{0}\"?", name);
        }
    }

    private final ObservableValue<String> title = new ObservableValue<>("");
    /**
     * Rows in display order. Selection lives in each row's selected flag, and
     * assertSingleProviderSelected checks that at most one row has it set.
     */
    private final ObservableValue<List<WeatherListItem>> items = new ObservableValue<>(CollectionsKt.emptyList());
    /**
     * Assigned only in setupProviderList; any access before onViewCreated throws an
     * uninitialized-property error.
     */
    private CurrentWeatherProviderListController providerListController;
    private final WeatherSettingsController weatherSettings = new WeatherSettingsController();
    private Function0<Unit> doneListener;
    private Function1<? super WeatherListItem, Unit> providerChangedListener;
    private Function1<? super ActivityRequest, Unit> headerButtonListener;
    /**
     * Assigned only in setupStationList, which runs only when isStationSettingsAllowed is true;
     * otherwise every method that reads it throws.
     */
    private StationListController stationListController;
    private Function1<? super WeatherListItem, Unit> stationSelectedListener;
    private Function1<? super AlertMessage, Unit> dialogListener;
    private Function1<? super String, Unit> messageListener;
    private Function1<? super AlertMessage, Unit> confirmDialogListener;
    private Function0<Unit> linkClickListener;
    private Function0<Unit> lockedItemListener;
    private Bundle arguments;
    /**
     * Set when the forecast prompt is accepted for a non-fixed location, so that
     * saveSettings(true) also resets the location's forecast provider.
     */
    private boolean forecastChosen;
    /**
     * True when onViewCreated received a location id; choices are then stored for that location
     * rather than globally.
     */
    private boolean fixedLocation;
    /**
     * Set by choosing a provider row and cleared by selectStation; onBackPressed reads it to
     * decide whether anything needs saving.
     */
    private boolean providerChanged;
    /**
     * Set when the forecast prompt is cancelled, so shouldOfferForecast stops offering it again.
     */
    private boolean dismissed;
    /**
     * Snapshot of the unlimited-access flag, compared in onResume to detect a change while the
     * screen was away.
     */
    private boolean initialStationSettingState;

    private final void markDismissed() {
        this.dismissed = true;
    }

    /**
     * Disagree path of the forecast prompt: closes only when confirmCurrentProvider saved without
     * needing to ask the user first.
     */
    private final void finishIfPossible() {
        if (confirmCurrentProvider()) {
            Function0<Unit> function0 = this.doneListener;
            if (function0 != null) {
                function0.invoke();
            }
        }
    }

    private final void onProviderSelected(WeatherListItem selected) {
        Logger.logDebug("CurrentWeatherSettingsViewModel", Intrinsics.stringPlus("onProviderSelected: ", selected));
        this.providerChanged = true;
        // For a fixed location, picking a provider clears any stored station (null provider and
        // station, flag true).
        if (this.fixedLocation) {
            this.weatherSettings.selectStation(null, null, true);
        }
        assertSingleProviderSelected();
    }

    private final void onStationSelected(StationItem selected) {
        Logger.logDebug("CurrentWeatherSettingsViewModel", Intrinsics.stringPlus("onStationSelected: ", selected));
        UnlimitedAccessManager accessManager = Host.getInstance().getModel().getUnlimitedAccessManager();
        // Aeris stations need unlimited access; onItemClick sends locked ones to
        // lockedItemListener, so reaching here without access fails this check.
        if (!(!selected.isAeris() || accessManager.getUnlimited())) {
            throw new IllegalStateException("Check failed.".toString());
        }
        // The row with the empty item id stands for no specific provider and is stored as a null
        // provider id.
        String providerId = Intrinsics.areEqual("", selected.getItemId()) ? null : selected.getProviderId();
        Station station = selected.getStation();
        this.weatherSettings.selectStation(providerId, station, false);
        assertSingleProviderSelected();
    }

    /**
     * Clears the first selected row and selects the station row with the same item id, passing
     * each changed row to providerChangedListener so the view can redraw it. If nothing was
     * selected, only the new row changes; if no row matches, no row ends up selected.
     */
    private final void switchSelectedStation(StationItem selected) {
        WeatherListItem currentlySelected = null;
        Iterable<WeatherListItem> itemList = this.items.getValue();
        Iterator<WeatherListItem> it = itemList.iterator();
        while (true) {
            if (it.hasNext()) {
                WeatherListItem element = it.next();
                if (element.isSelected()) {
                    currentlySelected = element;
                    break;
                }
            } else {
                break;
            }
        }
        WeatherListItem previousSelectedItem = currentlySelected;
        if (previousSelectedItem != null) {
            previousSelectedItem.setSelected(false);
            Function1<? super WeatherListItem, Unit> function1 = this.providerChangedListener;
            if (function1 != null) {
                function1.invoke(previousSelectedItem);
            }
        }
        WeatherListItem newItem = null;
        for (WeatherListItem element : itemList) {
            // Only StationItem rows are compared; the item id identifies a station across list
            // rebuilds.
            if (element instanceof StationItem ? Intrinsics.areEqual(((StationItem) element).getItemId(), selected.getItemId()) : false) {
                newItem = element;
                break;
            }
        }
        WeatherListItem weatherListItem = newItem;
        if (weatherListItem != null) {
            weatherListItem.setSelected(true);
            Function1<? super WeatherListItem, Unit> function12 = this.providerChangedListener;
            if (function12 != null) {
                function12.invoke(weatherListItem);
            }
        }
    }

    /**
     * A station replaces the provider choice, so providerChanged is reset. The row's position is
     * then looked up again and passed to onItemSelected, which records the station through
     * onStationSelected.
     */
    private final void selectStation(StationItem selected) {
        this.providerChanged = false;
        switchSelectedStation(selected);
        List<WeatherListItem> list = this.items.getValue();
        Iterator<WeatherListItem> it = list.iterator();
        int index = 0;
        while (true) {
            if (!it.hasNext()) {
                // No station row with that item id is in the list; -1 is passed on as the
                // position.
                index = -1;
                break;
            }
            WeatherListItem item = it.next();
            if (item instanceof StationItem && Intrinsics.areEqual(((StationItem) item).getItemId(), selected.getItemId())) {
                break;
            }
            index++;
        }
        onItemSelected(index);
    }

    /**
     * The agree button applies "foreca" as the forecast provider, disagree goes on to
     * finishIfPossible, and cancel marks the prompt dismissed so a later back press will not show
     * it again.
     */
    private final void showForecastPrompt() {
        String message = ErrorStrings.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca"));
        AlertMessage alert = new AlertMessage();
        alert.message = message;
        alert.agreeCallback = new ForecastConfirmAction();
        alert.disagreeCallback = new DoneAction();
        alert.cancelCallback = new DismissAction();
        Function1<? super AlertMessage, Unit> function1 = this.dialogListener;
        if (function1 != null) {
            function1.invoke(alert);
        }
    }

    /**
     * Agree callback of the forecast prompt; it reaches the private applyForecastChoice through
     * the static onForecastConfirmed bridge.
     */
    final class ForecastConfirmAction extends Lambda implements Function0 {
        ForecastConfirmAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            invoke_2();
            return Unit.INSTANCE;
        }

        public final void invoke_2() {
            CurrentWeatherSettingsViewModel.onForecastConfirmed(CurrentWeatherSettingsViewModel.this);
        }
    }

    /**
     * Disagree callback of the forecast prompt, routed to finishIfPossible.
     */
    final class DoneAction extends Lambda implements Function0 {
        DoneAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            invoke_2();
            return Unit.INSTANCE;
        }

        public final void invoke_2() {
            CurrentWeatherSettingsViewModel.onDoneRequested(CurrentWeatherSettingsViewModel.this);
        }
    }

    /**
     * Cancel callback of the forecast prompt, routed to markDismissed.
     */
    final class DismissAction extends Lambda implements Function0 {
        DismissAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            invoke_2();
            return Unit.INSTANCE;
        }

        public final void invoke_2() {
            CurrentWeatherSettingsViewModel.onDismissed(CurrentWeatherSettingsViewModel.this);
        }
    }

    /**
     * Asks whether the chosen provider should be used for this location, sending the text to
     * messageListener. A location with no name shows an empty string in the question.
     */
    private final void showUseProviderPrompt() {
        String useProvider;
        String providerName = getCurrentProviderTitle();
        LocationInfo location = this.weatherSettings.getLocation();
        String locationName = "";
        if (location != null && (useProvider = location.getName()) != null) {
            locationName = useProvider;
        }
        useProvider = ErrorStrings.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, locationName);
        Function1<? super String, Unit> function1 = this.messageListener;
        if (function1 != null) {
            function1.invoke(useProvider);
        }
    }

    /**
     * These static bridges let the nested callback classes call the view model's private methods.
     */
    public static final void onStationStatusChanged(CurrentWeatherSettingsViewModel viewModel, FooterState status) {
        viewModel.handleStationLoadingStatus(status);
    }

    public static final void onForecastConfirmed(CurrentWeatherSettingsViewModel viewModel) {
        viewModel.applyForecastChoice();
    }

    public static final void onDismissed(CurrentWeatherSettingsViewModel viewModel) {
        viewModel.markDismissed();
    }

    public static final void onDoneRequested(CurrentWeatherSettingsViewModel viewModel) {
        viewModel.finishIfPossible();
    }

    public static final void onStationAccepted(CurrentWeatherSettingsViewModel viewModel, StationItem item) {
        viewModel.selectStation(item);
    }

    /**
     * With clearForecast, resets the location's own current provider and, if the forecast prompt
     * was accepted, its forecast provider as well. In every case the selected provider id becomes
     * the global current provider; null means no provider row is selected or the empty-id row is
     * selected.
     */
    private final void saveSettings(boolean clearForecast) {
        String providerId = getSelectedProviderId();
        if (clearForecast) {
            this.weatherSettings.resetProvider("current");
            if (this.forecastChosen) {
                this.weatherSettings.resetProvider("forecast");
            }
        }
        WeatherManager.setProvider("current", providerId);
    }

    /**
     * If the location has its own current provider value, the user is asked first and false is
     * returned; otherwise the choice is saved and true tells the caller it may close.
     */
    private final boolean confirmCurrentProvider() {
        if (this.weatherSettings.getLocationValue("current") != null) {
            showUseProviderPrompt();
            return false;
        }
        saveSettings(false);
        return true;
    }

    private final void saveProviderSelection() {
        String providerId = getSelectedProviderId();
        // The second argument is true only when no station row is selected.
        this.weatherSettings.selectCurrentProvider(providerId, !isStationSelected(), true);
    }

    private final boolean hasStationSettingChanged() {
        return this.initialStationSettingState != Host.getInstance().getModel().getUnlimitedAccessManager().getUnlimited();
    }

    private final WeatherListItem createLocationHeader() {
        LocationInfo location = this.weatherSettings.getLocation();
        if (location == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The "s" tag marks this header as part of the station section; ErrorListFilter and
        // ProgressListFilter remove it by that tag.
        HeaderListItem header = new HeaderListItem(location.getName() + " - " + ErrorStrings.get("Weather stations"), "s");
        header.setCollapsed(true);
        header.setSubtitle(ErrorStrings.get("Map"));
        return header;
    }

    /**
     * Missing arguments or a missing key both default to allowing station settings.
     */
    private final boolean isStationSettingsAllowed() {
        Bundle args = this.arguments;
        return args != null ? args.getBoolean("allow_station_settings", true) : true;
    }

    /**
     * With no provider selected, the default current provider's name is shown; an unknown name
     * becomes an empty string.
     */
    private final String getCurrentProviderTitle() {
        String providerId = getSelectedProviderId();
        if (providerId == null) {
            providerId = WeatherManager.getDefaultProviderId("current");
        }
        String name = WeatherManager.getProviderName(providerId);
        return name == null ? "" : name;
    }

    /**
     * Returns the id of the first selected provider row. No selection, or the empty-id row, gives
     * null. Provider rows are cast to WeatherListItem2 to read their id.
     */
    private final String getSelectedProviderId() {
        Object found;
        Iterator<WeatherListItem> it = this.items.getValue().iterator();
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            Object element = it.next();
            WeatherListItem item = (WeatherListItem) element;
            if (item.isSelected() && item.getType() == WeatherItemType.TYPE_PROVIDER) {
                found = element;
                break;
            }
        }
        WeatherListItem primaryProviderItem = (WeatherListItem) found;
        if (primaryProviderItem == null) {
            return null;
        }
        WeatherListItem2 providerItem = (WeatherListItem2) primaryProviderItem;
        if (Intrinsics.areEqual(providerItem.getItemId(), "")) {
            return null;
        }
        return providerItem.getItemId();
    }

    /**
     * Offers the forecast prompt only when "foreca" or "foreca-nowcasting" is selected and the
     * forecast is not already "foreca". The forecast is read from the location's own value when
     * fixedLocation is true and from the global provider otherwise. For example, selecting
     * "foreca-nowcasting" while the forecast provider is something else gives true, while after a
     * cancel (dismissed) it is always false.
     */
    private final boolean shouldOfferForecast() {
        if (this.dismissed) {
            return false;
        }
        String providerId = getSelectedProviderId();
        if (this.fixedLocation) {
            return (Intrinsics.areEqual("foreca", providerId) || Intrinsics.areEqual("foreca-nowcasting", providerId)) && !Intrinsics.areEqual("foreca", this.weatherSettings.getLocationValue("forecast"));
        }
        return (Intrinsics.areEqual("foreca", providerId) || Intrinsics.areEqual("foreca-nowcasting", providerId)) && !Intrinsics.areEqual("foreca", WeatherManager.getProviderId("forecast"));
    }

    /**
     * True when any station row is selected.
     */
    private final boolean isStationSelected() {
        Iterator<WeatherListItem> iterator = this.items.getValue().iterator();
        WeatherListItem selectedItem;
        while (true) {
            if (!iterator.hasNext()) {
                selectedItem = null;
                break;
            }
            WeatherListItem item = iterator.next();
            if (item.getType() == WeatherItemType.TYPE_STATION && item.isSelected()) {
                selectedItem = item;
                break;
            }
        }
        return selectedItem != null;
    }

    /**
     * Rebuilds the station section for the controller's state. PROGRESS drops the whole section
     * and shows one loading row. ERROR drops loading rows and the header, then appends the header
     * (when stations exist), the stations, an add-station row and a Retry error row. Any other
     * state either appends an add-station row after removing stations, or re-adds the header,
     * stations and add-station row.
     */
    private final void handleStationLoadingStatus(FooterState status) {
        ThreadUtil.check();
        Logger.logDebug("CurrentWeatherSettingsViewModel", Intrinsics.stringPlus("handleStationLoadingStatus: ", status));
        // Works on a mutable copy and publishes it with a single setValue at the end, so observers
        // see one update per state change.
        List list = CollectionsKt.toMutableList(this.items.getValue());
        if (status == FooterState.PROGRESS) {
            CollectionsKt.removeAll(list, ProgressListFilter.INSTANCE);
            list.add(new WeatherListItem(WeatherItemType.TYPE_LOADING));
        } else if (status == FooterState.ERROR) {
            CollectionsKt.removeAll(list, ErrorListFilter.INSTANCE);
            StationListController stationListController = this.stationListController;
            if (stationListController == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stationListController");
                throw null;
            }
            Collection<StationItem> collection = stationListController.getStations();
            if (collection == null) {
                throw new IllegalStateException("Required value was null.");
            }
            if (!collection.isEmpty()) {
                list.add(createLocationHeader());
            }
            list.addAll(collection);
            list.add(new WeatherListItem(WeatherItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, null, ErrorStrings.get("Add your weather station"), 2, null));
            list.add(new ErrorListItem(ErrorStrings.get("Retry"), ErrorStrings.get("Error")));
        } else {
            StationListController stationListController3 = this.stationListController;
            if (stationListController3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stationListController");
                throw null;
            }
            List<StationItem> stations = stationListController3.getStations();
            if (stations == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // No stations were found, so old station and loading rows go and only the add-station
            // row is offered.
            if (stations.isEmpty()) {
                CollectionsKt.removeAll(list, EmptyListStationFilter.INSTANCE);
                list.add(new WeatherListItem(WeatherItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, null, ErrorStrings.get("Add your weather station"), 2, null));
            } else {
                // The header is appended before the filter runs; StationOrLoadingFilter does not
                // match headers, so it stays.
                list.add(createLocationHeader());
                StationListController stationListController4 = this.stationListController;
                if (stationListController4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("stationListController");
                    throw null;
                }
                List<StationItem> stations2 = stationListController4.getStations();
                if (stations2 == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                CollectionsKt.removeAll(list, StationOrLoadingFilter.INSTANCE);
                list.addAll(stations2);
                list.add(new WeatherListItem(WeatherItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, null, ErrorStrings.get("Add your weather station"), 2, null));
            }
        }
        this.items.setValue(list);
    }

    private final void setupProviderList() {
        LocationInfo fallback = this.weatherSettings.getFallbackLocation();
        if (fallback == null) {
            throw new IllegalStateException("Required value was null.");
        }
        LocationInfo location = this.weatherSettings.getLocation();
        if (location == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The global current provider is used unless the location is fixed, in which case the
        // location's own provider is used; null becomes "".
        String providerId = WeatherManager.getProviderId("current");
        if (this.fixedLocation) {
            providerId = location.getProviderId("current");
        }
        if (providerId == null) {
            providerId = "";
        }
        // When the location already has a station, no provider row is preselected.
        String selectedProviderId = location.getStation() != null ? null : providerId;
        CurrentWeatherProviderListController currentWeatherProviderListController = new CurrentWeatherProviderListController(fallback, selectedProviderId);
        this.providerListController = currentWeatherProviderListController;
        if (currentWeatherProviderListController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("providerListController");
            throw null;
        }
        // The callback is attached before the rows are read and loadWeather runs, so updates from
        // loading reach the view.
        currentWeatherProviderListController.itemsObservable.add(new ProviderSelectedCallback());
        List listItems = new ArrayList();
        // The "p" header heads the provider section, ahead of the rows from the controller.
        listItems.add(new HeaderListItem(ErrorStrings.get("Weather service"), "p"));
        CurrentWeatherProviderListController currentWeatherProviderListController2 = this.providerListController;
        if (currentWeatherProviderListController2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("providerListController");
            throw null;
        }
        listItems.addAll(currentWeatherProviderListController2.getItems());
        this.items.setValue(listItems);
        CurrentWeatherProviderListController currentWeatherProviderListController3 = this.providerListController;
        if (currentWeatherProviderListController3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("providerListController");
            throw null;
        }
        currentWeatherProviderListController3.loadWeather();
    }

    /**
     * Passes each updated provider row to the view so it can redraw that row; a null row fails.
     */
    final class ProviderSelectedCallback extends Lambda implements Function1 {
        ProviderSelectedCallback() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            invoke((WeatherListItem2) obj);
            return Unit.INSTANCE;
        }

        public final void invoke(WeatherListItem2 item) {
            if (item == null) {
                throw new IllegalStateException("Required value was null.");
            }
            Function1<? super WeatherListItem, Unit> function1 = CurrentWeatherSettingsViewModel.this.providerChangedListener;
            if (function1 != null) {
                function1.invoke(item);
            }
        }
    }

    /**
     * Builds the station controller from the location bundle and wires all three callbacks before
     * loadStations, so no state change is missed.
     */
    private final void setupStationList() {
        Bundle params = this.weatherSettings.createBundle();
        StationListController stationListController = new StationListController(params);
        this.stationListController = stationListController;
        if (stationListController != null) {
            stationListController.setOnStateChanged(new StationStatusCallback());
            StationListController stationListController2 = this.stationListController;
            if (stationListController2 != null) {
                stationListController2.setOnItemUpdated(new StationSelectedCallback());
                StationListController stationListController3 = this.stationListController;
                if (stationListController3 != null) {
                    stationListController3.setOnAllLoaded(new StationRefreshCallback());
                    StationListController stationListController4 = this.stationListController;
                    if (stationListController4 != null) {
                        stationListController4.loadStations();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("stationListController");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("stationListController");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("stationListController");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("stationListController");
            throw null;
        }
    }

    final class StationStatusCallback extends Lambda implements Function1 {
        StationStatusCallback() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            invoke((FooterState) obj);
            return Unit.INSTANCE;
        }

        public final void invoke(FooterState status) {
            Intrinsics.checkNotNullParameter(status, "status");
            CurrentWeatherSettingsViewModel.onStationStatusChanged(CurrentWeatherSettingsViewModel.this, status);
        }
    }

    final class StationSelectedCallback extends Lambda implements Function1 {
        StationSelectedCallback() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            invoke((WeatherListItem2) obj);
            return Unit.INSTANCE;
        }

        public final void invoke(WeatherListItem2 it) {
            Intrinsics.checkNotNullParameter(it, "it");
            Function1<? super WeatherListItem, Unit> function1 = CurrentWeatherSettingsViewModel.this.providerChangedListener;
            if (function1 != null) {
                function1.invoke(it);
            }
        }
    }

    /**
     * After all stations load, re-sets the list to its current value so observers run again and
     * redraw.
     */
    final class StationRefreshCallback extends Lambda implements Function0 {
        StationRefreshCallback() {
            super(0);
        }

        @Override
        public Object invoke() {
            invoke_2();
            return Unit.INSTANCE;
        }

        public final void invoke_2() {
            CurrentWeatherSettingsViewModel.this.getItems().setValue(CurrentWeatherSettingsViewModel.this.getItems().getValue());
        }
    }

    /**
     * For a fixed location, stores "foreca" as that location's forecast provider, saves the
     * current selection and closes. Otherwise it sets the global forecast provider and closes only
     * when no question about the current provider is needed.
     */
    private final void applyForecastChoice() {
        if (this.fixedLocation) {
            this.weatherSettings.selectForecastProvider("foreca", true);
            saveProviderSelection();
            Function0<Unit> function0 = this.doneListener;
            if (function0 != null) {
                function0.invoke();
                return;
            }
            return;
        }
        this.forecastChosen = true;
        WeatherManager.setProvider("forecast", "foreca");
        if (confirmCurrentProvider()) {
            Function0<Unit> function02 = this.doneListener;
            if (function02 != null) {
                function02.invoke();
            }
        }
    }

    /**
     * Opens the stations map for the location's coordinates with request code 11, which
     * onActivityResult matches. Without a location, nothing happens.
     */
    public final void onHeaderButtonClick() {
        Logger.logDebug("CurrentWeatherSettingsViewModel", "onHeaderButtonClick");
        LatLng pos = this.weatherSettings.getCoordinates();
        LocationInfo location = this.weatherSettings.getLocation();
        if (location == null) {
            return;
        }
        Bundle bundle = StationsMapViewModel.StationFactory.createArgs(pos.getLatitude(), pos.getLongitude(), location.getId());
        ActivityRequest request = new ActivityRequest(11, bundle);
        Function1<? super ActivityRequest, Unit> function1 = this.headerButtonListener;
        if (function1 != null) {
            function1.invoke(request);
        }
    }

    /**
     * Only station rows may be clicked; any other row fails the check. A locked Aeris station
     * notifies lockedItemListener. A PWS or MADIS station needs the user to agree in a confirm
     * dialog first, and every other station is selected at once.
     */
    public final void onItemClick(int position) {
        Logger.logDebug("CurrentWeatherSettingsViewModel", Intrinsics.stringPlus("onItemClick: ", Integer.valueOf(position)));
        final WeatherListItem clicked = this.items.getValue().get(position);
        if (!(clicked instanceof StationItem)) {
            throw new IllegalStateException("Check failed.");
        }
        UnlimitedAccessManager accessManager = Host.getInstance().getModel().getUnlimitedAccessManager();
        StationItem stationItem = (StationItem) clicked;
        if (stationItem.isAeris() && !accessManager.getUnlimited()) {
            Function0<Unit> function0 = this.lockedItemListener;
            if (function0 != null) {
                function0.invoke();
            }
            return;
        }
        Station stationInfo = stationItem.getStation();
        if ((stationInfo != null && stationInfo.isPwsOrMadis()) && stationInfo != null) {
            AlertMessage alert = new AlertMessage();
            alert.message = Companion.buildConfirmMessage(stationInfo);

            final class StationChangeCallback extends Lambda implements Function0 {
                StationChangeCallback() {
                    super(0);
                }

                @Override
                public Object invoke() {
                    invoke_2();
                    return Unit.INSTANCE;
                }

                public final void invoke_2() {
                    CurrentWeatherSettingsViewModel.onStationAccepted(CurrentWeatherSettingsViewModel.this, (StationItem) clicked);
                }
            }

            // Only an agree callback is set, so declining the dialog leaves the selection as it
            // was.
            alert.agreeCallback = new StationChangeCallback();
            Function1<AlertMessage, Unit> function1 = getConfirmDialogListener();
            if (function1 != null) {
                function1.invoke(alert);
            }
            return;
        }
        selectStation(stationItem);
    }

    public final void onLinkClick() {
        Logger.logDebug("CurrentWeatherSettingsViewModel", "onLinkClick");
        Function0<Unit> function0 = this.linkClickListener;
        if (function0 != null) {
            function0.invoke();
        }
    }

    /**
     * Answer "yes" to the use-provider question: saves with the location's own provider values
     * reset, then closes.
     */
    public final void onConfirmed() {
        saveSettings(true);
        Function0<Unit> function0 = this.doneListener;
        if (function0 != null) {
            function0.invoke();
        }
    }

    /**
     * Saves the global current provider without resetting the location's own values, then closes.
     */
    public final void onCancelled() {
        saveSettings(false);
        Function0<Unit> function0 = this.doneListener;
        if (function0 != null) {
            function0.invoke();
        }
    }

    public final void refreshStations() {
        StationListController stationListController = this.stationListController;
        if (stationListController != null) {
            stationListController.loadStations();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("stationListController");
            throw null;
        }
    }

    /**
     * Dispatches by row type; header, loading, error and add-station rows are ignored.
     */
    public final void onItemSelected(int position) {
        WeatherListItem item = this.items.getValue().get(position);
        if (item.getType() == WeatherItemType.TYPE_PROVIDER) {
            onProviderSelected(item);
        } else if (item.getType() == WeatherItemType.TYPE_STATION) {
            onStationSelected((StationItem) item);
        }
    }

    /**
     * Hands the item to the station controller's loadWeatherIfNeeded; this requires the station
     * list to be set up.
     */
    public final void removeStation(StationItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        StationListController stationListController = this.stationListController;
        if (stationListController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stationListController");
            throw null;
        }
        stationListController.loadWeatherIfNeeded(item);
    }

    /**
     * When unlimited access changed while the screen was away, takes a new snapshot and re-sets
     * the list so locked rows are redrawn.
     */
    public final void onResume() {
        if (hasStationSettingChanged()) {
            this.initialStationSettingState = Host.getInstance().getModel().getUnlimitedAccessManager().getUnlimited();
            this.items.setValue(this.items.getValue());
        }
    }

    /**
     * The view registers these listeners. Each one is nullable, is checked before it is invoked,
     * and is cleared in onCleared.
     */
    public final void setDoneListener(Function0<Unit> listener) {
        this.doneListener = listener;
    }

    public final void setProviderChangedListener(Function1<? super WeatherListItem, Unit> listener) {
        this.providerChangedListener = listener;
    }

    public final void setHeaderButtonListener(Function1<? super ActivityRequest, Unit> listener) {
        this.headerButtonListener = listener;
    }

    public final void setStationSelectedListener(Function1<? super WeatherListItem, Unit> listener) {
        this.stationSelectedListener = listener;
    }

    public final void setDialogListener(Function1<? super AlertMessage, Unit> listener) {
        this.dialogListener = listener;
    }

    public final void setMessageListener(Function1<? super String, Unit> listener) {
        this.messageListener = listener;
    }

    public final void setConfirmDialogListener(Function1<? super AlertMessage, Unit> listener) {
        this.confirmDialogListener = listener;
    }

    public final void setLinkClickListener(Function0<Unit> listener) {
        this.linkClickListener = listener;
    }

    public final void setLockedItemListener(Function0<Unit> listener) {
        this.lockedItemListener = listener;
    }

    public final ObservableValue<String> getTitle() {
        return title;
    }

    /**
     * Debug-only check that at most one row in the whole list is selected. It counts selected rows
     * of every type, so two or more fail.
     */
    public final void assertSingleProviderSelected() {
        if (Flags.debug) {
            Iterable<WeatherListItem> itemList = this.items.getValue();
            Collection<WeatherListItem> selectedItems = new ArrayList<>();
            Iterator<WeatherListItem> iterator = itemList.iterator();
            while (iterator.hasNext()) {
                WeatherListItem item = iterator.next();
                if (item.isSelected()) {
                    selectedItems.add(item);
                }
            }
            List<WeatherListItem> selectedItemList = (List<WeatherListItem>) selectedItems;
            if (!(selectedItemList.size() < 2)) {
                throw new IllegalStateException("Check failed.");
            }
        }
    }

    public final ObservableValue<List<WeatherListItem>> getItems() {
        return items;
    }

    /**
     * Disposes both observables, drops every listener and refreshes the provider controller.
     * Station callbacks are cleared only under the same allowance check that created the station
     * controller. It assumes onViewCreated ran, otherwise the provider controller access throws.
     */
    @Override
    protected void onCleared() {
        this.items.dispose();
        this.title.dispose();
        this.providerChangedListener = null;
        this.doneListener = null;
        this.dialogListener = null;
        this.messageListener = null;
        this.linkClickListener = null;
        this.headerButtonListener = null;
        this.stationSelectedListener = null;
        this.lockedItemListener = null;
        this.confirmDialogListener = null;
        CurrentWeatherProviderListController currentWeatherProviderListController = this.providerListController;
        if (currentWeatherProviderListController != null) {
            currentWeatherProviderListController.refresh();
            if (isStationSettingsAllowed()) {
                StationListController stationListController = this.stationListController;
                if (stationListController != null) {
                    stationListController.clearCallbacks();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("stationListController");
                    throw null;
                }
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("providerListController");
            throw null;
        }
    }

    public final void onViewCreated(Bundle args) {
        this.arguments = args;
        this.initialStationSettingState = Host.getInstance().getModel().getUnlimitedAccessManager().getUnlimited();
        // With no location id the home location is refreshed and a plain title is used. With an id
        // the location becomes fixed, it must resolve, and its name is added to the title.
        String locationId = args == null ? null : args.getString("extra_location_id", null);
        if (locationId == null) {
            this.weatherSettings.refreshLocation();
            this.title.setValue(ErrorStrings.get("Current weather"));
        } else {
            this.fixedLocation = true;
            this.weatherSettings.setLocationId(locationId);
            LocationInfo locationInfo = this.weatherSettings.getLocation();
            if (locationInfo == null) {
                throw new IllegalStateException("Required value was null.");
            }
            ObservableValue<String> observableValue = this.title;
            observableValue.setValue(ErrorStrings.get("Current weather") + " - " + locationInfo.getName());
        }
        // Provider rows are built first, so station rows and their headers are appended after
        // them.
        setupProviderList();
        if (isStationSettingsAllowed()) {
            setupStationList();
        }
    }

    public final Function1<AlertMessage, Unit> getDialogListener() {
        return (Function1<AlertMessage, Unit>) dialogListener;
    }

    public final Function1<WeatherListItem, Unit> getProviderChangedListener() {
        return (Function1<WeatherListItem, Unit>) providerChangedListener;
    }

    public final Function1<AlertMessage, Unit> getConfirmDialogListener() {
        return (Function1<AlertMessage, Unit>) confirmDialogListener;
    }

    /**
     * Handles only the map's request 11 with data. It finds the returned "station_id" among the
     * loaded stations, ignores an unknown id, selects the match and notifies
     * stationSelectedListener.
     */
    public final void onActivityResult(int requestCode, Intent data) {
        if (requestCode != 11) {
            return;
        }
        if (data == null) {
            return;
        }
        StationItem item = null;
        String stationId = data.getStringExtra("station_id");
        StationListController stationListController = this.stationListController;
        if (stationListController != null) {
            Iterator<StationItem> it = stationListController.getStations().iterator();
            while (true) {
                if (it.hasNext()) {
                    StationItem element = it.next();
                    if (Intrinsics.areEqual(element.getItemId(), stationId)) {
                        item = element;
                        break;
                    }
                } else {
                    break;
                }
            }
            StationItem station = item;
            if (station == null) {
                return;
            }
            selectStation(station);
            Function1<? super WeatherListItem, Unit> function1 = this.stationSelectedListener;
            if (function1 != null) {
                function1.invoke(station);
                return;
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("stationListController");
        throw null;
    }

    /**
     * Returns true when the view model handles the back press itself by showing a prompt or
     * closing through doneListener, and false to let the view close as usual.
     */
    public final boolean onBackPressed() {
        Logger.logDebug("CurrentWeatherSettingsViewModel", "onBackPressed: providerChanged=" + this.providerChanged + ", stationSelected=" + isStationSelected());
        boolean selected = isStationSelected();
        if (this.fixedLocation) {
            // For a fixed location with no station and no provider change there is nothing to
            // save.
            if (!selected && !this.providerChanged) {
                return false;
            }
            // For a fixed location the forecast prompt is offered only on the provider path, not
            // when a station is selected.
            if (!selected && shouldOfferForecast()) {
                showForecastPrompt();
                return true;
            }
            saveProviderSelection();
            Function0<Unit> function0 = this.doneListener;
            if (function0 != null) {
                function0.invoke();
                return true;
            }
            return true;
        }
        // For a non-fixed location, a selected station or an unchanged provider needs nothing more
        // here.
        if (!this.providerChanged || selected) {
            return false;
        }
        if (shouldOfferForecast()) {
            showForecastPrompt();
            return true;
        }
        // confirmCurrentProvider returns false only after showing the question, so back is
        // consumed then; otherwise the choice was saved and the view may close.
        return !confirmCurrentProvider();
    }
}
