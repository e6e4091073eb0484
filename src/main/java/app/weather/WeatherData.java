/*
 * Wraps a Weather with the time it was observed, an expiry age and a weather id, and serializes
 * all of it as JSON with the weather nested under a weather key. reset and notifyChange mark the
 * data stale and dispatch changeSignal with this instance. updateFromJson, copyFrom and
 * setWeatherId change the data without dispatching. setWeatherId turns an id such as rain or clear
 * into sky conditions, and the nested WeatherIds maps ids to display names and tests whether a
 * Weather matches an id.
 */
package app.weather;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.time.Clock;

import app.weather.forecast.Conditions;

/**
 * Weather with an observation time and expiry. Most mutators must run on threadController's
 * thread and assert this.
 */
public final class WeatherData {
    public static final WeatherIds COMPANION = new WeatherIds(null);

    private final rs.lib.mp.event.EventFlow<WeatherData> changeSignal;
    public final Weather conditions;
    private long expirationAgeMs;
    private boolean stale;

    public long observedTime;
    public String weatherId;
    private final ThreadController threadController;

    public WeatherData() {
        changeSignal = new rs.lib.mp.event.EventFlow<>(false, 1, null);
        conditions = new Weather();
        // 900000 ms is 15 minutes; reset and JSON without expirationAgeMs fall back to the same
        // value.
        expirationAgeMs = 900000L;
        // Uses the primary platform thread controller, or the alternative when that is null; every
        // assertThread call checks against the one chosen here.
        ThreadController controller = rs.lib.mp.PlatformKt.getPlatformFactory();
        if (controller==null) {
            threadController = rs.lib.mp.PlatformKt.getPlatformFactoryAlt();
        } else {
            threadController = controller;
        }
        // Starts with all entities reset, so a new instance has available set to false.
        this.conditions.clear();
    }

    private final void writeTo(Map<String, JsonElement> map) {
        // LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are
        // written.
        LinkedHashMap linked = new LinkedHashMap();
        this.conditions.writeTo(linked);
        map.put("weather", new JsonObject(linked));
        JsonUtils.putString(map, "gmtObserved", Clock.formatGmt(this.observedTime));
        JsonUtils.putString(map, "weatherId", this.weatherId);
        JsonUtils.putLong(map, "expirationAgeMs", this.expirationAgeMs);
    }

    public final void notifyChange() {
        this.stale = true;
        this.changeSignal.dispatch(this);
    }

    public final void reset() {
        this.threadController.assertThread();
        this.observedTime = 0L;
        setExpirationAgeMs(900000L);
        this.conditions.clear();
        notifyChange();
    }

    public final rs.lib.mp.event.EventFlow<WeatherData> getChangeSignal() {
        return this.changeSignal;
    }

    /**
     * An unset observation time counts as expired. Otherwise the data expires once now passes
     * observedTime + expirationAgeMs; for example, data observed at 1000000 ms with the default
     * age is expired only after 1900000 ms.
     */
    public final boolean isExpired() {
        this.threadController.assertThread();
        if (Clock.isUnset(this.observedTime)) {
            return true;
        }
        return Clock.now() > this.observedTime + this.expirationAgeMs;
    }

    public final boolean isStale() {
        return this.stale;
    }

    /**
     * Neither asserts the thread nor dispatches. A missing weather key reaches Weather.updateFrom
     * as null, which clears the conditions. A missing expirationAgeMs restores the 15-minute
     * default.
     */
    public final void updateFromJson(JsonObject json) {
        Intrinsics.checkNotNullParameter(json, "json");
        Weather weather = this.conditions;
        JsonElement element = json.get("weather");
        weather.updateFrom(element == null ? null : JsonElementKt.getJsonObject(element));
        this.observedTime = Clock.parseGmt(JsonUtils.getString(json, "gmtObserved"));
        setExpirationAgeMs(JsonUtils.getLong(json, "expirationAgeMs", 900000L));
        this.weatherId = JsonUtils.getString(json, "weatherId");
    }

    /**
     * Rebuilds the sky from a reset state for the given id, using four switches in order: dry ids,
     * cloud cover, overcast for wet ids, then the precipitation type. For example, thunderstorm
     * gives overcast clouds, rain precipitation and an active thunderstorm. An unknown id leaves
     * the sky reset with a null description. Every call stamps observedTime with now.
     */
    public final void setWeatherId(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.weatherId = id;
        this.threadController.assertThread();
        Conditions conditions = this.conditions.sky;
        conditions.reset();
        switch (id) {
            case "clear":
            case "partlyCloudy":
            case "overcast":
                // Dry ids set the precipitation type explicitly to no instead of leaving it in its
                // reset state.
                conditions.thunderstorm.setActive(false);
                conditions.precipitation.reset();
                conditions.precipitation.type = "no";
                conditions.precipitation.mode = null;
                break;
        }
        switch (id) {
            case "overcast":
                conditions.clouds.setValue("overcast");
                break;
            case "partlyCloudy":
                conditions.clouds.setValue("partlyCloudy");
                break;
            case "clear":
                conditions.clouds.setValue("clear");
                break;
        }
        switch (id) {
            case "thunderstorm":
            case "rain":
            case "snow":
                conditions.clouds.setValue("overcast");
                break;
        }
        switch (id) {
            case "snow":
                conditions.precipitation.reset();
                conditions.precipitation.type = "snow";
                conditions.precipitation.mode = null;
                break;
            case "rain":
                conditions.precipitation.reset();
                conditions.precipitation.type = "rain";
                conditions.precipitation.mode = null;
                break;
            case "thunderstorm":
                conditions.precipitation.reset();
                conditions.precipitation.type = "rain";
                conditions.precipitation.mode = null;
                conditions.thunderstorm.setActive(true);
                break;
        }
        conditions.description.setValue(COMPANION.getDisplayName(id));
        this.observedTime = Clock.now();
    }

    /**
     * Copies the observation time, expiry and conditions, but not weatherId or the stale flag, and
     * does not dispatch.
     */
    public final void copyFrom(WeatherData userWeather) {
        Intrinsics.checkNotNullParameter(userWeather, "userWeather");
        this.threadController.assertThread();
        this.observedTime = userWeather.observedTime;
        setExpirationAgeMs(userWeather.expirationAgeMs);
        this.conditions.copyFrom(userWeather.conditions);
    }

    public final void setExpirationAgeMs(long ageMs) {
        if (this.expirationAgeMs == ageMs) {
            return;
        }
        this.expirationAgeMs = ageMs;
    }

    public final void setStale(boolean stale) {
        this.stale = stale;
    }

    public final JsonObject toJson() {
        LinkedHashMap linked = new LinkedHashMap();
        this.writeTo(linked);
        return new JsonObject(linked);
    }

    public static final class WeatherIds {

        private WeatherIds() {}

        /**
         * Looks up the id in WeatherDisplayNames and passes the found name to ErrorStrings.get as
         * a key; ids not in the map give null.
         */
        public final String getDisplayName(String id) {
            Intrinsics.checkNotNullParameter(id, "id");
            String nameKey = (String)WeatherDisplayNames.getDisplayNames().get(id);
            return nameKey != null ? ErrorStrings.get(nameKey) : null;
        }

        /**
         * Checks only the sky field tied to the id. For example, a weather set by setWeatherId to
         * thunderstorm also matches rain and overcast, since its type is rain and its clouds are
         * overcast. Unknown ids never match.
         */
        public final boolean matchesCondition(String id, Weather weather) {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(weather, "weather");
            Conditions sky = weather.sky;
            switch (id) {
                case "thunderstorm":
                    return sky.thunderstorm.isActive();
                case "rain":
                    return Intrinsics.areEqual(sky.precipitation.type, "rain");
                case "snow":
                    return Intrinsics.areEqual(sky.precipitation.type, "snow");
                case "clear":
                    return Intrinsics.areEqual(sky.clouds.getValue(), "clear");
                case "partlyCloudy":
                    return Intrinsics.areEqual(sky.clouds.getValue(), "partlyCloudy");
                case "overcast":
                    return Intrinsics.areEqual(sky.clouds.getValue(), "overcast");
                default:
                    break;
            }
            return false;
        }

        public WeatherIds(DefaultConstructorMarker marker) {
            this();
        }
    }
}
