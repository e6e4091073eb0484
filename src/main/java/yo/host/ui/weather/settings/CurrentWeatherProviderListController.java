package yo.host.ui.weather.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.weather.PrecipitationAmounts;
import app.weather.Weather;
import app.weather.WeatherManager;
import app.weather.WeatherRequest;
import app.core.lib.model.weather.WeatherTask;
import app.weather.cache.CurrentWeatherRecord;
import app.weather.cache.WeatherCache;
import app.weather.cache.WeatherRecord;

import app.widget.icon.IconWidgetHelper;

import lib.android.util.PathUtils;

import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.solar.SolarCalculator;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Clock;
import rs.lib.mp.event.CallbackAdapter;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.host.Host;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationInfo3;

/**
 * Builds the current-weather provider list for one location, loads each provider's current weather
 * in parallel and keeps at most one item selected.
 */
public final class CurrentWeatherProviderListController {
    public static final ProviderCatalog catalog = new ProviderCatalog(null);
    private ParentTask loadTask;
    private List<ItemDetails> providerEntries;
    private List<String> providerIds;
    private String selectedProviderId;
    /**
     * Keyed by provider id; the "" key also holds the entry for the location's default provider.
     */
    private Map<String, ItemLabel> weatherByProvider;
    private List<? extends WeatherListItem2> items;
    public EventFlow<WeatherListItem2> itemsObservable;
    private final LibEventListener<LibEvent> providerListener;
    private final LibEventListener<LibEvent> providersFinishListener;
    private final WeatherIconPicker iconPicker;
    private final Lazy weatherService$delegate;
    private LocationInfo locationInfo;
    private boolean isNight;
    private String defaultProviderId;

    /**
     * Callers go through the public constructor, which also runs init.
     */
    private CurrentWeatherProviderListController(LocationInfo locationInfo2) {
        this.locationInfo = locationInfo2;
        this.items = CollectionsKt.emptyList();
        this.itemsObservable = new EventFlow<>(false, 1, null);
        this.iconPicker = new WeatherIconPicker();
        this.weatherByProvider = new LinkedHashMap<>();
        this.weatherService$delegate = LazyKt.lazy(WeatherServiceFactory.INSTANCE);
        this.providerIds = CollectionsKt.emptyList();
        this.providerEntries = CollectionsKt.emptyList();
        this.providersFinishListener = CallbackAdapter.create(event -> {
            onProvidersWeatherTaskFinish(this, event);
            return Unit.INSTANCE;
        });
        this.providerListener = CallbackAdapter.create(event -> {
            onProviderWeatherTaskFinish(this, event);
            return Unit.INSTANCE;
        });
    }

    private static final void onProvidersWeatherTaskFinish(CurrentWeatherProviderListController this$0, LibEvent it) {
        Logger.logDebug("CurrentWeatherProviderListController", "onProvidersWeatherTaskFinish");
        Task2 task2 = this$0.loadTask;
        if (task2 != null) {
            // Clears the parent task's listeners and drops it so loadWeather may run again.
            task2.onFinishSignal.removeAll();
            this$0.loadTask = null;
        }
    }

    private static final void onProviderWeatherTaskFinish(CurrentWeatherProviderListController this$0, LibEvent it) {
        TaskEvent taskEvent = (TaskEvent) it;
        if (taskEvent != null) {
            this$0.applyLoadedWeather(taskEvent);
            return;
        }
        // Reached only when the finish event is not a TaskEvent-bearing value.
        throw new IllegalStateException("Required value was null.".toString());
    }

    // In debug builds, fails if more than one item is selected.
    private final void checkSingleSelection() {
        boolean z = true;
        if (Flags.isDebug) {
            List<WeatherListItem2> destination$iv$iv = new ArrayList<>();
            for (WeatherListItem2 t : this.items) {
                if (t.isSelected()) {
                    destination$iv$iv.add(t);
                }
            }
            if (destination$iv$iv.size() >= 2) {
                z = false;
            }
        }
        if (!z) {
            throw new IllegalStateException("Check failed.".toString());
        }
    }

    private final SolarCalculator getWeatherService() {
        return (SolarCalculator) this.weatherService$delegate.getValue();
    }

    /**
     * Detaches from the finished task before use, so each task updates its row at most once; a
     * failed task passes a null record.
     */
    private final void applyLoadedWeather(TaskEvent event) {
        WeatherTask task = (WeatherTask) event.getTask();
        task.onFinishSignal.remove(this.providerListener);
        WeatherRequest request = task.getRequest();
        WeatherCache cache = WeatherManager.getCache();
        WeatherRecord record = task.isSuccess() ? cache.getRecord(request, false) : null;
        updateItemWithWeather(request.getProviderId(), record);
    }

    /**
     * Selects providerId and clears any earlier selection, dispatching each changed item; null
     * only clears the selection.
     */
    private final void selectProvider(String providerId) {
        Object obj;
        Object obj2;
        this.selectedProviderId = providerId;
        Iterator<? extends WeatherListItem2> it = this.items.iterator();
        while (true) {
            obj = null;
            if (!it.hasNext()) {
                obj2 = null;
                break;
            }
            obj2 = it.next();
            if (Intrinsics.areEqual(((WeatherListItem2) obj2).getItemId(), this.selectedProviderId)) {
                break;
            }
        }
        WeatherListItem2 current = (WeatherListItem2) obj2;
        // If the target is already selected, nothing changes and nothing is dispatched.
        if (current == null || !current.isSelected()) {
            Object obj3 = null;
            Iterator<? extends WeatherListItem2> it2 = this.items.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                WeatherListItem2 t = it2.next();
                if (t.isSelected()) {
                    obj3 = t;
                    break;
                }
            }
            WeatherListItem2 previousSelected = (WeatherListItem2) obj3;
            if (previousSelected != null) {
                previousSelected.setSelected(false);
                this.itemsObservable.dispatch(previousSelected);
            }
            if (providerId == null) {
                checkSingleSelection();
                return;
            }
            Iterator<? extends WeatherListItem2> it3 = this.items.iterator();
            while (true) {
                if (!it3.hasNext()) {
                    break;
                }
                WeatherListItem2 t2 = it3.next();
                if (Intrinsics.areEqual(t2.getItemId(), this.selectedProviderId)) {
                    obj = t2;
                    break;
                }
            }
            WeatherListItem2 newSelected = (WeatherListItem2) obj;
            if (newSelected != null) {
                newSelected.setSelected(true);
                this.itemsObservable.dispatch(newSelected);
            }
            checkSingleSelection();
            return;
        }
        checkSingleSelection();
    }

    /**
     * Stores the label for one provider and pushes it to the matching row; a null id means the ""
     * (default) row.
     */
    private final void updateItemWithWeather(String providerId, WeatherRecord weatherRecord) {
        Object obj;
        String key = providerId == null ? "" : providerId;
        int indexOf = this.providerIds.indexOf(key);
        // An unknown id falls back to entry 0, the "" default entry, so its summary may change.
        if (indexOf == -1) {
            indexOf = 0;
        }
        ItemDetails item = this.providerEntries.get(indexOf);
        ItemLabel w = new ItemLabel();
        int defaultIcon = IconWidgetHelper.INSTANCE.getDefaultIcon();
        w.text = null;
        // Without a record holding weather, the row shows the unsupported icon and no text.
        w.iconResId = WeatherIcon.UNSUPPORTED + defaultIcon;
        if (weatherRecord != null) {
            if (weatherRecord.hasWeather) {
                CurrentWeatherRecord r2 = (CurrentWeatherRecord) weatherRecord;
                Weather weather = r2.payload;
                w.text = PrecipitationAmounts.formatTemperature(weather, false, false);
                w.iconResId = defaultIcon + this.iconPicker.pickForDayTime(weather, this.isNight);
                // For the default row, the summary names the provider the server assigned to this
                // location for "current".
                if (Intrinsics.areEqual(key, "")) {
                    LocationInfo locationInfo2 = LocationInfoCollection.findInfo(r2.getLocationId());
                    if (locationInfo2 != null) {
                        LocationInfo3 serverInfo = locationInfo2.getServerInfo();
                        if (serverInfo.getProviderId("current") != null) {
                            item.summary = WeatherManager.getProviderSummary("current", serverInfo.getProviderId("current"));
                        }
                    }
                }
            }
        }
        this.weatherByProvider.put(item.name, w);
        // The default provider's weather is copied under "" so the default row shows it too (the
        // default row's own request comes back with the provider resolved).
        if (PathUtils.isEqual(this.defaultProviderId, providerId)) {
            this.weatherByProvider.put("", w);
            for (WeatherListItem2 defaultItem : this.items) {
                if (Intrinsics.areEqual(defaultItem.getItemId(), "")) {
                    defaultItem.setLabel(w);
                    this.itemsObservable.dispatch(defaultItem);
                }
            }
        }
        Logger.logIfEnabled("CurrentWeatherProviderListController", "updateItemWithWeather: " + key + ", w=" + w);
        Iterator<? extends WeatherListItem2> it = this.items.iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (Intrinsics.areEqual(((WeatherListItem2) obj).getItemId(), key)) {
                break;
            }
        }
        WeatherListItem2 listItem = (WeatherListItem2) obj;
        if (listItem != null) {
            listItem.setLabel(w);
            this.itemsObservable.dispatch(listItem);
        }
    }

    public final void refresh() {
        this.itemsObservable.removeAll();
    }

    public final List<WeatherListItem2> getItems() {
        return (List<WeatherListItem2>) this.items;
    }

    public final String getSelectedProviderId() {
        return this.selectedProviderId;
    }

    /**
     * Rebuilds ids, entries and items from the catalog; must run before loadWeather.
     */
    public final void init(String selectedProviderId2) {
        this.isNight = isNightAt(Clock.now(), this.locationInfo);
        this.providerIds = catalog.getProviderIds();
        this.providerEntries = catalog.buildProviders();
        // Replaced with a new, empty map, so the label lookup below never finds anything right
        // after this.
        this.weatherByProvider = new HashMap<>();
        List<WeatherListItem2> list = new ArrayList<>();
        int i2 = 0;
        int n2 = this.providerEntries.size() - 1;
        if (n2 >= 0) {
            while (true) {
                int i3 = i2 + 1;
                ItemDetails i4 = this.providerEntries.get(i2);
                WeatherListItem2 item = new WeatherListItem2(i4.name, i4.description, i4.summary);
                list.add(item);
                if (this.weatherByProvider.containsKey(i4.name)) {
                    item.setLabel(this.weatherByProvider.get(i4.name));
                }
                if (i3 > n2) {
                    break;
                }
                i2 = i3;
            }
        }
        this.items = list;
        selectProvider(selectedProviderId2);
        Logger.logDebug("CurrentWeatherProviderListController", Intrinsics.stringPlus("init: items count=", Integer.valueOf(list.size())));
    }

    /**
     * Night means the sun's elevation is below the horizon at the given time and place.
     */
    public final boolean isNightAt(long time, LocationInfo locationInfo2) {
        Intrinsics.checkNotNullParameter(locationInfo2, "locationInfo");
        getWeatherService().setTime(time);
        return getWeatherService().getPosition(locationInfo2.getGeoPoint()).elevation < 0.0d;
    }

    /**
     * Starts one forced-refresh task per provider, all under one parallel parent; fails if a
     * previous load has not finished.
     */
    public final void loadWeather() {
        Logger.logDebug("CurrentWeatherProviderListController", "loadWeatherAsync");
        int i2 = 1;
        if (this.loadTask != null) {
            i2 = 0;
        }
        if (!(i2 != 0)) {
            throw new IllegalStateException("Check failed.".toString());
        }
        LocationManager locations = Host.getInstance().getModel().getLocationManager();
        ParentTask parent = new ParentTask();
        this.loadTask = parent;
        Iterator<String> it = this.providerIds.iterator();
        while (it.hasNext()) {
            String str2 = it.next();
            String stationId = locations.resolveId(this.locationInfo.getId());
            // Throws when the location id does not resolve.
            if (stationId != null) {
                // The "" id stands for the default provider and is sent as a null provider.
                if (Intrinsics.areEqual("", str2)) {
                    str2 = null;
                }
                WeatherRequest request = new WeatherRequest(stationId, "current", str2);
                WeatherCache cache = WeatherManager.getCache();
                WeatherRecord r3 = cache.getRecord(request, false);
                // A fresh cached record is shown at once, before the refreshed value arrives.
                if (r3 != null && r3.isFresh()) {
                    updateItemWithWeather(request.getProviderId(), r3);
                }
                request.forceUpdate = true;
                request.source = "currentProviders";
                WeatherTask task = new WeatherTask(request);
                task.onFinishSignal.add(this.providerListener);
                Logger.logIfEnabled("CurrentWeatherProviderListController", Intrinsics.stringPlus("loadWeatherAsync: provider=", getSelectedProviderId()));
                parent.add(task, true, "parallel");
            } else {
                throw new IllegalStateException("Required value was null.".toString());
            }
        }
        // The finish listener is added after all children so the parent is complete when it
        // starts.
        parent.onFinishSignal.add(this.providersFinishListener);
        parent.start();
    }

    public CurrentWeatherProviderListController(LocationInfo locationInfo2, String defaultProviderId2) {
        this(locationInfo2);
        Intrinsics.checkNotNullParameter(locationInfo2, "locationInfo");
        // init runs before defaultProviderId is known, so updates before this line cannot copy to
        // the "" key.
        init(defaultProviderId2);
        LocationManager controller = Host.getInstance().getModel().getLocationManager();
        String locationId = controller.getLocationIdFor(locationInfo2.getId());
        this.defaultProviderId = controller.getDefaultProviderId(locationId, "current");
        Logger.logDebug("CurrentWeatherProviderListController", "init: default=" + this.defaultProviderId + ", selected=" + defaultProviderId2);
    }

    public static final List<ItemDetails> getProviders() {
        return catalog.buildProviders();
    }

    public static final class ProviderCatalog {
        private ProviderCatalog() {
        }

        /**
         * One entry per id; entry 0 is the "" default, labelled with the localized "Default"
         * instead of a provider title.
         */
        public final List<ItemDetails> buildProviders() {
            List<String> providerIds = getProviderIds();
            List<ItemDetails> items = new ArrayList<>(providerIds.size());
            int n2 = providerIds.size() - 1;
            int i2 = 0;
            if (n2 >= 0) {
                while (true) {
                    int i3 = i2 + 1;
                    String id = providerIds.get(i2);
                    String name = "";
                    String provider = WeatherManager.getProviderTitle(id);
                    if (provider != null) {
                        name = provider;
                    }
                    ItemDetails description = new ItemDetails();
                    if (PathUtils.isEqual(id, "foreca-nowcasting")) {
                        description.summary = "By Foreca";
                    }
                    description.name = id;
                    description.description = name;
                    if (i2 == 0) {
                        description.description = ErrorStrings.localize("Default");
                    }
                    items.add(description);
                    if (i3 > n2) {
                        break;
                    }
                    i2 = i3;
                }
            }
            return items;
        }

        public final List<String> getProviderIds() {
            String[] strArr = WeatherManager.currentProviders;
            List<String> $this$toTypedArray$iv = new ArrayList<>();
            // The "" id comes first and stands for the default provider.
            $this$toTypedArray$iv.add("");
            $this$toTypedArray$iv.addAll(CollectionsKt.listOf(Arrays.copyOf(strArr, strArr.length)));
            return $this$toTypedArray$iv;
        }

        public ProviderCatalog(DefaultConstructorMarker marker) {
            this();
        }
    }
}
