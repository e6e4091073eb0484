package app.weather;

import app.core.lib.model.weather.WeatherTask;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.cache.WeatherCache;
import app.weather.cache.WeatherRecord;
import rs.lib.mp.AppContext;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.file.TextTaskFactory;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.task.TaskEvent;

/**
 * Weather providers, the global provider selection, the weather cache and the user-reported weather.
 * The selection is kept in the options "weather" node (Companion.toJson/fromJson); listeners hear
 * each change of it. Loading tasks announce themselves on onTaskLaunch.
 */
public final class WeatherManager {
    public static final WeatherManager INSTANCE = new WeatherManager();
    public static final Companion Companion = new Companion();

    public static final String FORECA = "foreca";
    public static final String FORECA_NOWCASTING = "foreca-nowcasting";

    /**
     * Providers offered for current weather and for forecasts, in menu order (the forecast list
     * adds "nws" for a location in the United States).
     */
    public static final String[] currentProviders = {"foreca", "foreca-nowcasting", "metar", "nws", "yrno", "owm", "aeris"};
    public static final String[] forecastProviders = {"foreca", "yrno", "owm"};
    public static final String[] alternateForecastProviders = {"yrno", "owm"};

    /**
     * Set by the host from the widget prefs: the provider chosen for the first home counts as the
     * default one.
     */
    public static boolean firstHomeProviderIsDefault;

    /**
     * Home location id the provider selection is created for.
     */
    public static String homeId = "#home";

    public static final EventFlow<LibEvent> listeners = new EventFlow<>();
    private static final java.util.Set<String> runningRequests = new java.util.HashSet<>();

    /**
     * Weather reported by the user ("It's raining here"), saved in cache://weather/user_weather.json.
     */
    public static final WeatherData userWeather = new WeatherData();
    public static final WeatherData globalData = userWeather;
    public static final WeatherData reportedWeather = userWeather;

    static {
        // The user-reported weather is part of the global weather state: its change reaches the
        // listeners (the locations' moment weather re-reads it) and is saved for the next start.
        userWeather.getChangeSignal().add((rs.lib.mp.event.LibEventListener<WeatherData>) data -> {
            notifyChanged();
            saveUserWeather();
        });
    }

    /**
     * Writes the user-reported weather to cache://weather/user_weather.json, which UserWeatherFile
     * reads at the start.
     */
    private static void saveUserWeather() {
        File file = new File(Companion.getCacheFolder(), "user_weather.json");
        file.getParentFile().mkdirs();
        TextTaskFactory.instance.createTextTask(file.getPath(), JsonUtils.toJsonString(userWeather.toJson())).start();
    }

    private static final WeatherCache cache = new WeatherCache();
    private static ProviderSelection selection;

    /**
     * Dispatches a TaskEvent whose task is each weather loading task started.
     */
    public final EventFlow<TaskEvent> onTaskLaunch = new EventFlow<>();

    private WeatherManager() {
    }

    public static WeatherManager getInstance() {
        return INSTANCE;
    }

    public static WeatherCache getCache() {
        return cache;
    }

    public final WeatherRecord getRecord(WeatherRequest request, boolean copy) {
        return cache.find(request, copy);
    }

    public final WeatherRecord findRecord(WeatherRequest request, boolean copy) {
        return cache.find(request, copy);
    }

    public static boolean hasFreshRecord(String locationId, String requestId, String providerId) {
        WeatherRecord record = cache.find(new WeatherRequest(locationId, requestId, providerId), false);
        return record != null && record.isFresh();
    }

    public final void launchTask(rs.lib.mp.task.Task2 task) {
        if (task instanceof WeatherTask) {
            WeatherRequest r = ((WeatherTask) task).getRequest();
            String key = frozenKey(r.getLocationId(), r.getRequestId(), r.getProviderId());
            runningRequests.add(key);
            task.onFinishSignal.add(event -> runningRequests.remove(key));
        }
        TaskEvent e = new TaskEvent(TaskEvent.Companion.getSTART());
        e.setTarget(task);
        this.onTaskLaunch.dispatch(e);
    }

    /**
     * A weather task for this location, request and provider is running: another load of it waits.
     */
    public static boolean isFrozen(String locationId, String requestId, String providerId) {
        return runningRequests.contains(frozenKey(locationId, requestId, providerId));
    }

    private static String frozenKey(String locationId, String requestId, String providerId) {
        return locationId + "/" + requestId + "/" + providerId;
    }

    public static void notifyChanged() {
        listeners.dispatch(new LibEvent(LibEvent.CHANGE));
    }

    /**
     * The provider selected for the request id, or null when the default is used. Nowcasting has a
     * single provider.
     */
    public static String getProviderId(String requestId) {
        if (WeatherRequest.NOWCASTING.equals(requestId)) {
            return FORECA_NOWCASTING;
        }
        ProviderSelection s = selection;
        return s != null ? s.getProviderId(requestId) : null;
    }

    public static void setProviderId(String requestId, String providerId) {
        ProviderSelection s = selection;
        if (s == null) {
            if (providerId == null) {
                return;
            }
            s = new ProviderSelection(INSTANCE, homeId);
            selection = s;
        }
        s.setProviderId(requestId, providerId);
    }

    public static void setProvider(String requestId, String providerId) {
        setProviderId(requestId, providerId);
    }

    public static void saveProvider(String requestId, String providerId) {
        setProviderId(requestId, providerId);
    }

    public static void saveProviderId(String requestId, String providerId) {
        setProviderId(requestId, providerId);
    }

    public static String getDefaultProviderId(String requestId) {
        if (WeatherRequest.NOWCASTING.equals(requestId)) {
            return FORECA_NOWCASTING;
        }
        return FORECA;
    }

    public static String getDefaultProvider(String requestId) {
        return getDefaultProviderId(requestId);
    }

    /**
     * The selected provider, or the default one.
     */
    public static String resolveProviderId(String requestId) {
        String id = getProviderId(requestId);
        return id != null ? id : getDefaultProviderId(requestId);
    }

    public static String getProvider(String requestId, String providerId) {
        return providerId != null ? providerId : resolveProviderId(requestId);
    }

    /**
     * Display name of a provider; unknown ids are shown as they are, null gives null.
     */
    public static String getProviderName(String providerId) {
        if (providerId == null) {
            return null;
        }
        switch (providerId) {
            case "foreca":
                return "Foreca";
            case "foreca-nowcasting":
                return "Foreca Nowcasting";
            case "metar":
                return "METAR";
            case "nws":
                return "NWS";
            case "yrno":
                return "yr.no";
            case "owm":
                return "OpenWeatherMap";
            case "aeris":
                return "AerisWeather";
            default:
                return providerId;
        }
    }

    /**
     * Display name of the provider that serves requestId: providerId, or the default one when null.
     */
    public static String getProviderName(String requestId, String providerId) {
        return getProviderName(getProvider(requestId, providerId));
    }

    public static String getProviderTitle(String providerId) {
        return getProviderName(providerId);
    }

    public static String getProviderShortName(String providerId) {
        return getProviderName(providerId);
    }

    /**
     * One line about the provider for settings lists.
     */
    public static String getProviderSummary(String requestId, String providerId) {
        String id = getProvider(requestId, providerId);
        if (FORECA_NOWCASTING.equals(id)) {
            return ErrorStrings.get("Nowcasting");
        }
        if ("metar".equals(id) || "nws".equals(id)) {
            return ErrorStrings.get("Weather stations");
        }
        return getProviderName(id);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Writes the provider selection under "providerSelection".
         */
        public final void toJson(Map<String, JsonElement> root) {
            ProviderSelection s = selection;
            if (s != null) {
                Map<String, JsonElement> map = new LinkedHashMap<>();
                s.writeTo(map);
                root.put("providerSelection", new JsonObject(map));
            }
        }

        public final void fromJson(JsonObject json) {
            selection = ProviderSelection.Companion.fromJson(INSTANCE, JsonUtils.getJsonObject(json, "providerSelection"));
        }

        public final String getSavedProvider(String requestId) {
            return getProviderId(requestId);
        }

        /**
         * The folder of cache://weather/ files.
         */
        public final String getCacheFolder() {
            return new File(AppContext.Companion.getContext().getCacheDir(), "weather").getPath();
        }
    }
}
