/*
 * Holds the forecast-provider choice for a settings screen, either app-wide or, when created with
 * a location id in the bundle, for that one location (restored). The provider rows are built
 * lazily, once. selectProvider records the choice and marks the screen changed. requestConfirm
 * then decides what to do: in the per-location case it writes the location setting and completes;
 * when the location has its own forecast value it asks through onResult and returns true;
 * otherwise it saves the app-wide choice at once. The onResult and onComplete callbacks are set by
 * the screen and are cleared in onCleared.
 */
package yo.host.ui.weather.settings;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import lib.android.util.PathUtils;

import app.weather.WeatherManager;

import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.event.ObservableValue;

import yo.host.Host;
import yo.host.ui.landscape.menu.action.AlertMessage;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

/**
 * Controls settings processing for forecast provider selection.
 */
public final class ForecastSettingsViewModel extends ViewModel {
    /**
     * Empty until onViewCreated sets the localized screen title.
     */
    public final ObservableValue<String> title = new ObservableValue<>("");
    public Function1<? super AlertMessage, Unit> onResult;
    public Function0<Unit> onComplete;
    /**
     * Built on first getProviders call; the rows keep the selection and the extra provider they
     * had at that moment.
     */
    private final Lazy providers$delegate = LazyKt.lazy(new ProvidersSupplier());
    private final WeatherSettingsController settings = new WeatherSettingsController();
    /**
     * Set only when selectProvider picks an id different from the stored one; nothing here resets
     * it.
     */
    private boolean changed;
    private boolean restored;
    /**
     * Null stands for the default row; "" is never stored, because setSelectedId rejects it.
     */
    private String selectedId;

    private final class ProvidersSupplier extends Lambda<List<WeatherListItem2>> implements Function0<List<WeatherListItem2>> {

        ProvidersSupplier() {
            super(0);
        }

        @Override
        public final List<WeatherListItem2> invoke() {
            List<WeatherListItem2> arrayList = new ArrayList<>();
            LocationManager locations = Host.getInstance().getModel().getLocationManager();
            // When the current location resolves to an id and its info reports
            // isMarkedLocationAlt, the extra provider id is appended to the list.
            String locationId = locations.getLocationIdFor(locations.getCurrentLocationId());
            boolean isMarkedAlt = false;
            if (locationId != null) {
                isMarkedAlt = LocationInfoCollection.requireInfo(locationId).isMarkedLocationAlt();
            }
            Iterator<ItemDetails> it = ForecastSettingsViewModel.catalog.buildProviders(isMarkedAlt).iterator();
            while (it.hasNext()) {
                ItemDetails info = it.next();
                WeatherListItem2 item = new WeatherListItem2(info.name, info.description, info.summary);
                item.setLabel(new ItemLabel());
                // getSelectedId turns a null selection into "", so the default row is the one
                // marked selected.
                item.setSelected(Intrinsics.areEqual(getSelectedId(), info.name));
                arrayList.add(item);
            }
            return arrayList;
        }
    }

    public static final class SettingsCatalog {

        private SettingsCatalog() {
        }

        /**
         * Builds "" for the default row, then the normal or the alternate forecast providers, then
         * the extra id when containsNws is true; two providers with the flag set give a list of
         * four.
         */
        public final List<String> getProviderIds(boolean containsNws) {
            String[] providerIds = WeatherManager.forecastProviders;
            if (Flags.useAlternateProviders) {
                providerIds = WeatherManager.alternateForecastProviders;
            }
            List<String> ids = new ArrayList<>();
            ids.add("");
            int i = 0;
            for (int length = providerIds.length; i < length; i++) {
                String it = providerIds[i];
                ids.add(it);
            }
            if (containsNws) {
                ids.add("nws");
            }
            return ids;
        }

        /**
         * Makes one ItemDetails per id, with the provider title as description and the localized
         * "Default" for index 0, the same way the current-provider catalog does.
         */
        public final List<ItemDetails> buildProviders(boolean containsNws) {
            List<String> providerIds = getProviderIds(containsNws);
            List<ItemDetails> items = new ArrayList<>(providerIds.size());
            int lastIndex = providerIds.size() - 1;
            int index = 0;
            if (lastIndex >= 0) {
                while (true) {
                    int nextIndex = index + 1;
                    String id = providerIds.get(index);
                    String name = "";
                    String provider = WeatherManager.getProviderTitle(id);
                    if (provider != null) {
                        name = provider;
                    }
                    ItemDetails description = new ItemDetails();
                    // One particular provider id gets a fixed attribution summary.
                    if (PathUtils.isEqual(id, "foreca-nowcasting")) {
                        description.summary = "By Foreca";
                    }
                    description.name = id;
                    description.description = name;
                    if (index == 0) {
                        description.description = ErrorStrings.localize("Default");
                    }
                    items.add(description);
                    if (nextIndex > lastIndex) {
                        break;
                    }
                    index = nextIndex;
                }
            }
            return items;
        }

        public SettingsCatalog(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final List<WeatherListItem2> getProviders() {
        return (List<WeatherListItem2>) this.providers$delegate.getValue();
    }

    /**
     * With no choice yet, falls back to the saved forecast provider; an id with no known title
     * gives "".
     */
    public final String getSelectedName() {
        String str = selectedId;
        if (str == null) {
            str = WeatherManager.Companion.getSavedProvider("forecast");
        }
        String providerTitle = WeatherManager.getProviderTitle(str);
        if (providerTitle == null) {
            providerTitle = "";
        }
        return providerTitle;
    }

    /**
     * Returns true only when a confirmation message was sent through onResult, so the caller
     * should wait for the answer. Without changes it returns false and does nothing.
     */
    public final boolean requestConfirm() {
        if (!this.changed) {
            return false;
        }
        if (this.restored) {
            this.settings.selectForecastProvider(this.selectedId, true);
            Function0<Unit> aVar = this.onComplete;
            if (aVar != null) {
                aVar.invoke();
            }
            return false;
        } else if (this.settings.getLocationValue("forecast") != null) {
            showConfirm();
            return true;
        } else {
            applyChanges(false);
            return false;
        }
    }

    public final void resetLocation() {
        applyChanges(true);
        Function0<Unit> aVar = this.onComplete;
        if (aVar != null) {
            aVar.invoke();
        }
    }

    /**
     * With resetLocationSettings, the location's own forecast provider is reset before the
     * app-wide choice is saved; a null selectedId is saved as the default.
     */
    private final void applyChanges(boolean resetLocationSettings) {
        Logger.logDebug("ForecastSettingsViewModel", Intrinsics.stringPlus("applyChanges: resetLocationSettings=", Boolean.valueOf(resetLocationSettings)));
        if (resetLocationSettings) {
            this.settings.resetProvider("forecast");
        }
        WeatherManager.saveProvider("forecast", this.selectedId);
    }

    /**
     * Throws when no location is set.
     */
    public final LocationInfo getCityInfo() {
        LocationInfo location = this.settings.getLocation();
        if (location != null) {
            return location;
        }
        throw new IllegalStateException("Required value was null.");
    }

    private final String getSelectedId() {
        String str = this.selectedId;
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * Only "" is rejected; null is accepted and means the default provider.
     */
    private final void setSelectedId(String selectedId) {
        if (!(!Intrinsics.areEqual(selectedId, ""))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        this.selectedId = selectedId;
    }

    public final void saveSettings() {
        applyChanges(false);
        Function0<Unit> aVar = this.onComplete;
        if (aVar != null) {
            aVar.invoke();
        }
    }

    /**
     * The index refers to the list from getProviders; the default row's "" id becomes null. The
     * rows' selected flags are not changed here.
     */
    public final void selectProvider(int index) {
        WeatherListItem2 item = getProviders().get(index);
        Logger.logDebug("ForecastSettingsViewModel", Intrinsics.stringPlus("changeSelectedProviderId: ", item.getItemId()));
        String itemId = item.getItemId();
        String id = null;
        if (!Intrinsics.areEqual(itemId, "")) {
            id = itemId;
        }
        // Comparing before storing means reselecting the current provider leaves changed false.
        if (!Intrinsics.areEqual(id, this.selectedId)) {
            this.changed = true;
        }
        setSelectedId(id);
    }

    public final void onViewCreated(Bundle bundle) {
        // Without a saved bundle the screen edits the app-wide choice; with one it edits the
        // location named by extra_location_id.
        if (bundle == null) {
            this.settings.refreshLocation();
            this.title.set(ErrorStrings.localize("Weather forecast"));
            setSelectedId(WeatherManager.getProviderId("forecast"));
        } else {
            String string = bundle.getString("extra_location_id");
            if (string == null) {
                // A bundle lacking the location id leaves the title, selection and restored flag
                // untouched.
                return;
            }
            this.settings.setLocationId(string);
            this.title.set(ErrorStrings.localize("Weather forecast") + " - " + getCityInfo().getName());
            setSelectedId(this.settings.getLocationValue("forecast"));
            this.restored = true;
        }
    }

    private final void showConfirm() {
        AlertMessage notice = new AlertMessage();
        String[] strArr = new String[2];
        strArr[0] = getSelectedName();
        LocationInfo location = this.settings.getLocation();
        // The location name is null when no location is set, and that null is passed to the
        // message format.
        strArr[1] = location == null ? null : location.getName();
        notice.message = ErrorStrings.localizeFormat("Do you want to use \"{0}\" for \"{1}\"?", strArr);
        Function1<? super AlertMessage, Unit> lVar = this.onResult;
        if (lVar != null) {
            lVar.invoke(notice);
        }
    }

    @Override // androidx.lifecycle.ViewModel
    protected void onCleared() {
        // Callbacks are dropped so nothing is invoked once the ViewModel is cleared.
        this.onResult = null;
        this.onComplete = null;
    }

    public static final List<ItemDetails> getProviderList(boolean isNorthAmerica) {
        // The flag is passed as containsNws, so true appends the extra provider id.
        return catalog.buildProviders(isNorthAmerica);
    }

    public static final SettingsCatalog catalog = new SettingsCatalog(null);
}
