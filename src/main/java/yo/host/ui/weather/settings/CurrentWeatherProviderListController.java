/*
 * Builds the list of current-weather providers for one location and fills each row with that
 * provider's temperature and icon. init derives ids and entries from the catalog, makes one
 * WeatherListItem2 per entry and marks the selected one. loadWeather then runs one current-weather
 * request per provider in parallel under a ParentTask, showing fresh cached records at once. Each
 * finished request reaches updateItemWithWeather, which builds a label, stores it in
 * weatherByProvider and pushes the changed row through itemsObservable. The row with id "" stands
 * for the location's default provider and also receives the label of the provider equal to
 * defaultProviderId.
 */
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

public final class CurrentWeatherProviderListController {
    /**
     * Shared by every instance; init and the static getProviders both build their lists from it.
     */
    public static final ProviderCatalog catalog = new ProviderCatalog(null);
    /**
     * Non-null while a load is running; loadWeather refuses to start while it is set, and the
     * parent's finish handler clears it.
     */
    private ParentTask loadTask;
    /**
     * Index-aligned with providerIds, since buildProviders makes one entry per id from
     * getProviderIds in the same order; updateItemWithWeather relies on that alignment.
     */
    private List<ItemDetails> providerEntries;
    private List<String> providerIds;
    private String selectedProviderId;
    /**
     * Latest label per provider id; "" holds a copy of the default provider's label.
     */
    private Map<String, ItemLabel> weatherByProvider;
    private List<? extends WeatherListItem2> items;
    /**
     * Receives each single row whose label or selection changed, not the whole list.
     */
    public EventFlow<WeatherListItem2> itemsObservable;
    private final LibEventListener<LibEvent> providerListener;
    private final LibEventListener<LibEvent> providersFinishListener;
    private final WeatherIconPicker iconPicker;
    /**
     * The SolarCalculator is created on the first isNightAt call and reused afterwards.
     */
    private final Lazy lazySolarCalculator;
    private LocationInfo locationInfo;
    /**
     * Computed once in init, so icons keep the day or night variant chosen then even if a load
     * runs later.
     */
    private boolean isNight;
    /**
     * Set only in the public constructor after init has run; null before that.
     */
    private String defaultProviderId;

    /**
     * Only sets empty state and builds the listeners; the public constructor then calls init.
     */
    private CurrentWeatherProviderListController(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
        this.items = CollectionsKt.emptyList();
        this.itemsObservable = new EventFlow<>(false, 1, null);
        this.iconPicker = new WeatherIconPicker();
        this.weatherByProvider = new LinkedHashMap<>();
        this.lazySolarCalculator = LazyKt.lazy(WeatherServiceFactory.INSTANCE);
        this.providerIds = CollectionsKt.emptyList();
        this.providerEntries = CollectionsKt.emptyList();
        // Listeners are created once and kept in fields so the same instances can later be removed
        // from the task signals.
        this.providersFinishListener = CallbackAdapter.create(event -> {
            onProvidersWeatherTaskFinish(this, event);
            return Unit.INSTANCE;
        });
        this.providerListener = CallbackAdapter.create(event -> {
            onProviderWeatherTaskFinish(this, event);
            return Unit.INSTANCE;
        });
    }

    /**
     * Runs when the parent task finishes: drops all of its finish listeners and clears loadTask so
     * another loadWeather call is allowed.
     */
    private static final void onProvidersWeatherTaskFinish(CurrentWeatherProviderListController controller, LibEvent it) {
        Logger.logDebug("CurrentWeatherProviderListController", "onProvidersWeatherTaskFinish");
        Task2 task2 = controller.loadTask;
        if (task2 != null) {
            task2.onFinishSignal.removeAll();
            controller.loadTask = null;
        }
    }

    /**
     * Called for each child request; a null event fails here instead of reaching
     * applyLoadedWeather.
     */
    private static final void onProviderWeatherTaskFinish(CurrentWeatherProviderListController controller, LibEvent it) {
        TaskEvent taskEvent = (TaskEvent) it;
        if (taskEvent != null) {
            controller.applyLoadedWeather(taskEvent);
            return;
        }
        throw new IllegalStateException("Required value was null.");
    }

    // In debug builds, fails if more than one item is selected.
    private final void checkSingleSelection() {
        boolean isSingle = true;
        if (Flags.isDebug) {
            List<WeatherListItem2> selectedItems = new ArrayList<>();
            for (WeatherListItem2 t : this.items) {
                if (t.isSelected()) {
                    selectedItems.add(t);
                }
            }
            if (selectedItems.size() >= 2) {
                isSingle = false;
            }
        }
        if (!isSingle) {
            throw new IllegalStateException("Check failed.");
        }
    }

    private final SolarCalculator getSolarCalculator() {
        return (SolarCalculator) this.lazySolarCalculator.getValue();
    }

    private final void applyLoadedWeather(TaskEvent event) {
        WeatherTask task = (WeatherTask) event.getTask();
        // Detaches this controller from the finished task before reading its result.
        task.onFinishSignal.remove(this.providerListener);
        WeatherRequest request = task.getRequest();
        WeatherCache cache = WeatherManager.getCache();
        // Only a successful task's record is read back from the cache; a failed task passes null,
        // which yields the placeholder label.
        WeatherRecord record = task.isSuccess() ? cache.getRecord(request, false) : null;
        updateItemWithWeather(request.getProviderId(), record);
    }

    /**
     * Marks the row whose id equals providerId and unmarks the previous one, dispatching each
     * changed row. If the matching row is already selected nothing changes. A null providerId
     * matches no row (row ids are strings), so the old selection is cleared and none is set.
     */
    private final void selectProvider(String providerId) {
        Object newSelectedItem;
        Object currentItem;
        this.selectedProviderId = providerId;
        Iterator<? extends WeatherListItem2> it = this.items.iterator();
        while (true) {
            newSelectedItem = null;
            if (!it.hasNext()) {
                currentItem = null;
                break;
            }
            currentItem = it.next();
            if (Intrinsics.areEqual(((WeatherListItem2) currentItem).getItemId(), this.selectedProviderId)) {
                break;
            }
        }
        WeatherListItem2 current = (WeatherListItem2) currentItem;
        if (current == null || !current.isSelected()) {
            Object previousItem = null;
            Iterator<? extends WeatherListItem2> it2 = this.items.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                WeatherListItem2 t = it2.next();
                if (t.isSelected()) {
                    previousItem = t;
                    break;
                }
            }
            WeatherListItem2 previousSelected = (WeatherListItem2) previousItem;
            if (previousSelected != null) {
                previousSelected.setSelected(false);
                this.itemsObservable.dispatch(previousSelected);
            }
            // Null means no selection: the old row is already cleared, so only the consistency
            // check remains.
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
                    newSelectedItem = t2;
                    break;
                }
            }
            WeatherListItem2 newSelected = (WeatherListItem2) newSelectedItem;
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
     * Turns one provider's weather record into an ItemLabel, remembers it and updates the matching
     * rows. A null record or one without weather gives the placeholder label: no text and the
     * unsupported icon.
     */
    private final void updateItemWithWeather(String providerId, WeatherRecord weatherRecord) {
        Object matchingItem;
        // A null provider id, as used by the default request, is keyed as "" like the default row.
        String key = providerId == null ? "" : providerId;
        int indexOf = this.providerIds.indexOf(key);
        // An id missing from providerIds falls back to index 0, the default entry; for example,
        // with ids ["", a, b], id b gives entry 2 and an unknown id gives entry 0.
        if (indexOf == -1) {
            indexOf = 0;
        }
        ItemDetails item = this.providerEntries.get(indexOf);
        ItemLabel w = new ItemLabel();
        int defaultIcon = IconWidgetHelper.INSTANCE.getDefaultIcon();
        w.text = null;
        // Icon ids are offsets added to the widget's default icon base, both for the placeholder
        // and for real weather below.
        w.iconResId = WeatherIcon.UNSUPPORTED + defaultIcon;
        if (weatherRecord != null) {
            if (weatherRecord.hasWeather) {
                CurrentWeatherRecord currentRecord = (CurrentWeatherRecord) weatherRecord;
                Weather weather = currentRecord.payload;
                w.text = PrecipitationAmounts.formatTemperature(weather, false, false);
                w.iconResId = defaultIcon + this.iconPicker.pickForDayTime(weather, this.isNight);
                // Only for the default row: the summary shown for it becomes that of the provider
                // the record's location is set to use for current weather, when one is configured.
                if (Intrinsics.areEqual(key, "")) {
                    LocationInfo recordLocationInfo = LocationInfoCollection.findInfo(currentRecord.getLocationId());
                    if (recordLocationInfo != null) {
                        LocationInfo3 serverInfo = recordLocationInfo.getServerInfo();
                        if (serverInfo.getProviderId("current") != null) {
                            item.summary = WeatherManager.getProviderSummary("current", serverInfo.getProviderId("current"));
                        }
                    }
                }
            }
        }
        // The label is keyed by the entry's name, which is the provider id, so key and entry name
        // agree unless the fallback to index 0 was taken.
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
        // Finds the first row with this key; its label is replaced and the row dispatched, and a
        // key with no row updates nothing.
        Iterator<? extends WeatherListItem2> it = this.items.iterator();
        while (true) {
            if (!it.hasNext()) {
                matchingItem = null;
                break;
            }
            matchingItem = it.next();
            if (Intrinsics.areEqual(((WeatherListItem2) matchingItem).getItemId(), key)) {
                break;
            }
        }
        WeatherListItem2 listItem = (WeatherListItem2) matchingItem;
        if (listItem != null) {
            listItem.setLabel(w);
            this.itemsObservable.dispatch(listItem);
        }
    }

    /**
     * Removes every listener from itemsObservable; items and their labels are left as they are.
     */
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
     * Rebuilds all rows from the catalog and selects selectedProviderId; any previous rows and
     * labels are dropped. Must run before loadWeather, since loading walks providerIds.
     */
    public final void init(String selectedProviderId) {
        this.isNight = isNightAt(Clock.now(), this.locationInfo);
        this.providerIds = catalog.getProviderIds();
        this.providerEntries = catalog.buildProviders();
        this.weatherByProvider = new HashMap<>();
        List<WeatherListItem2> list = new ArrayList<>();
        int index = 0;
        // With no entries, lastIndex is -1 and the loop body never runs, leaving an empty list.
        int lastIndex = this.providerEntries.size() - 1;
        if (lastIndex >= 0) {
            while (true) {
                int nextIndex = index + 1;
                ItemDetails entry = this.providerEntries.get(index);
                WeatherListItem2 item = new WeatherListItem2(entry.name, entry.description, entry.summary);
                list.add(item);
                // weatherByProvider was just replaced by an empty map, so this check finds no
                // stored label at this point.
                if (this.weatherByProvider.containsKey(entry.name)) {
                    item.setLabel(this.weatherByProvider.get(entry.name));
                }
                if (nextIndex > lastIndex) {
                    break;
                }
                index = nextIndex;
            }
        }
        this.items = list;
        // Selection runs after items is assigned, because selectProvider searches items.
        selectProvider(selectedProviderId);
        Logger.logDebug("CurrentWeatherProviderListController", Intrinsics.stringPlus("init: items count=", Integer.valueOf(list.size())));
    }

    /**
     * Night means the sun's elevation at the location's point is below 0 degrees; for example -3.0
     * gives true and exactly 0.0 gives false.
     */
    public final boolean isNightAt(long time, LocationInfo locationInfo) {
        Intrinsics.checkNotNullParameter(locationInfo, "locationInfo");
        getSolarCalculator().setTime(time);
        return getSolarCalculator().getPosition(locationInfo.getGeoPoint()).elevation < 0.0d;
    }

    /**
     * Starts one forced current-weather request per provider id under a new ParentTask. Throws if
     * a previous load has not finished. The parent task is kept in loadTask until it finishes.
     */
    public final void loadWeather() {
        Logger.logDebug("CurrentWeatherProviderListController", "loadWeatherAsync");
        int canStart = 1;
        if (this.loadTask != null) {
            canStart = 0;
        }
        if (!(canStart != 0)) {
            throw new IllegalStateException("Check failed.");
        }
        LocationManager locations = Host.getInstance().getModel().getLocationManager();
        ParentTask parent = new ParentTask();
        this.loadTask = parent;
        Iterator<String> it = this.providerIds.iterator();
        while (it.hasNext()) {
            String providerId = it.next();
            // The station id depends only on the location, so each pass resolves the same value.
            String stationId = locations.resolveId(this.locationInfo.getId());
            // Throws when the location id does not resolve.
            if (stationId != null) {
                // The default row's "" id becomes a null provider in the request; the response is
                // then keyed back to "" in updateItemWithWeather.
                if (Intrinsics.areEqual("", providerId)) {
                    providerId = null;
                }
                WeatherRequest request = new WeatherRequest(stationId, "current", providerId);
                WeatherCache cache = WeatherManager.getCache();
                WeatherRecord cachedRecord = cache.getRecord(request, false);
                // A fresh cached record is shown right away; the forced request below is still
                // queued, so the row can be updated twice.
                if (cachedRecord != null && cachedRecord.isFresh()) {
                    updateItemWithWeather(request.getProviderId(), cachedRecord);
                }
                request.forceUpdate = true;
                request.source = "currentProviders";
                WeatherTask task = new WeatherTask(request);
                task.onFinishSignal.add(this.providerListener);
                Logger.logIfEnabled("CurrentWeatherProviderListController", Intrinsics.stringPlus("loadWeatherAsync: provider=", getSelectedProviderId()));
                // Child tasks run in parallel, and each reports through providerListener as it
                // finishes.
                parent.add(task, true, "parallel");
            } else {
                throw new IllegalStateException("Required value was null.");
            }
        }
        // The parent's listener is added after all children, then the whole group starts.
        parent.onFinishSignal.add(this.providersFinishListener);
        parent.start();
    }

    public CurrentWeatherProviderListController(LocationInfo locationInfo, String selectedProviderId) {
        this(locationInfo);
        Intrinsics.checkNotNullParameter(locationInfo, "locationInfo");
        // init runs before defaultProviderId is set, so loadWeather should be called only after
        // this constructor returns; only then can labels be copied to the default row.
        init(selectedProviderId);
        LocationManager controller = Host.getInstance().getModel().getLocationManager();
        String locationId = controller.getLocationIdFor(locationInfo.getId());
        this.defaultProviderId = controller.getDefaultProviderId(locationId, "current");
        Logger.logDebug("CurrentWeatherProviderListController", "init: default=" + this.defaultProviderId + ", selected=" + selectedProviderId);
    }

    /**
     * Returns a new entry list from the shared catalog on each call, without any weather labels.
     */
    public static final List<ItemDetails> getProviders() {
        return catalog.buildProviders();
    }

    /**
     * Turns the current-provider id list into display entries; holds no state.
     */
    public static final class ProviderCatalog {
        private ProviderCatalog() {
        }

        /**
         * Makes one ItemDetails per id: name is the id, description is the provider title or ""
         * when there is none, and the first entry's description is the localized "Default". For
         * example, ids ["", p] give descriptions "Default" and p's title.
         */
        public final List<ItemDetails> buildProviders() {
            List<String> providerIds = getProviderIds();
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
                    // One particular provider id gets a fixed attribution summary; every other
                    // entry keeps the default summary.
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

        /**
         * Puts "" first for the default row, then WeatherManager.currentProviders in order; three
         * current providers give a list of size four.
         */
        public final List<String> getProviderIds() {
            String[] currentProviders = WeatherManager.currentProviders;
            List<String> ids = new ArrayList<>();
            ids.add("");
            ids.addAll(CollectionsKt.listOf(Arrays.copyOf(currentProviders, currentProviders.length)));
            return ids;
        }

        public ProviderCatalog(DefaultConstructorMarker marker) {
            this();
        }
    }
}
