/*
 * Mutable snapshot of weather built from entity objects (temperature, sky, wind, water, humidity,
 * pressure, visibility, UV index and update time) plus derived values. Feels-like reads the
 * temperature, humidity and wind entities, dew point reads temperature and humidity, and
 * visibility is bound to the sky. Data arrives through updateFrom from JSON, through copyFrom from
 * another Weather, or through the setters, and each of these clears the pristine flag. refresh
 * then marks the derived values pending and dispatches changeSignal. writeTo writes the keys that
 * updateFrom reads, except feelsLike and error.
 */
package app.weather;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.Logger;
import rs.lib.mp.RsError;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.text.TextUtil;

import app.weather.entity.DataEntity;
import app.weather.entity.FloatEntity;
import app.weather.entity.IntEntity;
import app.weather.entity.KeyedStringEntity;
import app.weather.entity.TimeEntity;
import app.weather.forecast.Conditions;
import app.weather.forecast.DewPoint;
import app.weather.forecast.FeelsLike;
import app.weather.forecast.Pressure;
import app.weather.forecast.Visibility;
import app.weather.forecast.VisibilityEntity;
import app.weather.forecast.Water;
import app.weather.forecast.Wind;
import app.weather.forecast.WeatherLink;

public final class Weather {
    /**
     * refresh dispatches on this signal with a null payload.
     */
    public rs.lib.mp.event.EventFlow<rs.lib.mp.event.LibEvent> changeSignal;
    private DewPoint dewPoint;
    public boolean available;
    private RsError error;
    public WeatherLink link;
    private boolean locked;
    public PrecipitationData precipitation;
    public String providerId;
    /**
     * True when nothing has changed since construction or since the last refresh; while it is
     * true, refresh does nothing.
     */
    private boolean isPristine;
    private String source;
    private String stationId;
    private boolean thunderstorm;
    public TimeEntity updateTime;
    public Visibility visibility;

    public FloatEntity temperature;
    public IntEntity ultraVioletIndex;
    public FeelsLike feelsLike;
    public FloatEntity humidity;
    public Pressure pressure;
    public Conditions sky;
    public Wind wind;
    public Water water;

    public Weather() {
        this.changeSignal = new rs.lib.mp.event.EventFlow<>(false, 1, null);
        this.temperature = new FloatEntity();
        this.sky = new Conditions();
        this.wind = new Wind();
        this.water = new Water();
        this.humidity = new FloatEntity();
        // The derived values hold references to these exact entity objects, so the entities must
        // be changed in place rather than replaced, or the derived values would keep reading the
        // old objects.
        this.feelsLike = new FeelsLike(this.temperature, this.humidity, this.wind);
        this.dewPoint = new DewPoint(this.temperature, this.humidity);
        this.pressure = new Pressure();
        this.visibility = new Visibility();
        this.ultraVioletIndex = new IntEntity();
        this.updateTime = new TimeEntity();
        this.precipitation = new PrecipitationData();
        this.isPristine = true;
        // Binds visibility to this weather's own sky object.
        this.visibility.bindConditions(this.sky);
    }

    public final void initialize() {
    }

    /**
     * Drops the change listeners.
     */
    public final void dispose() {
        this.changeSignal.removeAll();
    }

    /**
     * Sets the pristine flag again and marks the three derived values pending.
     */
    private final void invalidate() {
        this.isPristine = true;
        this.feelsLike.markPending();
        this.visibility.markPending();
        this.dewPoint.markPending();
    }

    /**
     * Dispatches at most once for each batch of changes. For example, three setter calls followed
     * by two refresh calls give one dispatch, because the first refresh sets the pristine flag
     * again.
     */
    public final void refresh() {
        if (this.isPristine) {
            return;
        }
        invalidate();
        this.changeSignal.dispatch(null);
    }

    /**
     * Resets every entity, the source, availability and the precipitation data. It leaves
     * providerId, stationId, link, error and thunderstorm unchanged, and it marks the weather
     * changed first so the next refresh dispatches.
     */
    public final void clear() {
        markChanged();
        this.temperature.reset();
        this.feelsLike.reset();
        this.sky.reset();
        this.wind.reset();
        this.water.reset();
        this.humidity.reset();
        this.pressure.reset();
        this.visibility.value.reset();
        this.ultraVioletIndex.reset();
        this.source = null;
        this.updateTime.reset();
        this.available = false;
        this.precipitation.reset();
    }

    @Override
    public final Object clone() {
        Weather weather = new Weather();
        // The entities are copied into the clone's own; the clone's dew point is derived from its
        // own temperature and humidity.
        weather.copyFrom(this);
        weather.providerId = this.providerId;
        weather.link = this.link;
        weather.thunderstorm = this.thunderstorm;
        weather.locked = this.locked;
        // copyFrom cleared the pristine flag; this restores the source's value, so a clone of an
        // unchanged weather does not dispatch on its first refresh.
        weather.isPristine = this.isPristine;
        // Cloned separately so the two weathers do not share one mutable PrecipitationData; the
        // link object is shared.
        weather.precipitation = (PrecipitationData) this.precipitation.clone();
        return weather;
    }

    public final DewPoint getDewPoint() {
        return this.dewPoint;
    }

    public final RsError getError() {
        return this.error;
    }

    public final String getSource() {
        return this.source;
    }

    public final String getStationId() {
        return this.stationId;
    }

    public final void markChanged() {
        this.isPristine = false;
    }

    public final boolean isThunderstorm() {
        return this.thunderstorm;
    }

    /**
     * Depends only on the PrecipitationData description, not on the sky's precipitation type.
     */
    public final boolean hasPrecipitation() {
        return this.precipitation.description != null;
    }

    /**
     * Weather to sit outside in: no rain or snow and warmer than 5 C.
     */
    public final boolean isGood() {
        // The comparison is strict: exactly 5.0 does not count as good.
        return !hasPrecipitation() && this.temperature.getValue() > 5f;
    }

    /**
     * Null JSON clears all entities. Otherwise each entity reads its own sub-object, and link is
     * replaced by a new WeatherLink on every call. Availability comes from JsonUtils.hasData,
     * unless an error object is present.
     */
    public final void updateFrom(JsonObject jsonObject) {
        markChanged();
        if (jsonObject == null) {
            clear();
            return;
        }
        this.temperature.readFrom(JsonUtils.getObject(jsonObject, "temperature"));
        this.feelsLike.valueEntity().readFrom(JsonUtils.getObject(jsonObject, "feelsLike"));
        this.sky.readFrom(JsonUtils.getObject(jsonObject, "sky"));
        this.wind.readFrom(JsonUtils.getObject(jsonObject, "wind"));
        this.water.readFrom(JsonUtils.getObject(jsonObject, "water"));
        this.humidity.readFrom(JsonUtils.getObject(jsonObject, "humidity"));
        this.pressure.readFrom(JsonUtils.getObject(jsonObject, "pressure"));
        this.visibility.value.readFrom(JsonUtils.getObject(jsonObject, "visibility"));
        this.ultraVioletIndex.readFrom(JsonUtils.getObject(jsonObject, "ultraVioletIndex"));
        this.updateTime.readFrom(JsonUtils.getObject(jsonObject, "updateTime"));
        this.providerId = JsonUtils.getString(JsonUtils.getObject(jsonObject, "provider"), "id");
        this.stationId = JsonUtils.getString(JsonUtils.getObject(jsonObject, "station"), "id");
        WeatherLink weatherLink = new WeatherLink();
        weatherLink.readFrom(JsonUtils.getObject(jsonObject, "link"));
        this.link = weatherLink;
        this.available = JsonUtils.INSTANCE.hasData(jsonObject);
        JsonElement jsonElement = jsonObject.get("error");
        // getJsonObject throws if the error key holds something other than an object.
        JsonObject errorObject = jsonElement == null ? null : JsonElementKt.getJsonObject(jsonElement);
        // Any previous error is dropped on every update, so an update without an error key clears
        // it.
        this.error = null;
        if (errorObject != null) {
            boolean hasOtherData = false;
            // Size counts all top-level keys, error included, so more than one key means other
            // data came with the error. For example, {"error":{...}} alone gives available false.
            if (jsonObject.size() > 1) {
                hasOtherData = true;
            }
            this.available = hasOtherData;
            JsonObject errorJson = JsonUtils.getObject(jsonObject, "error");
            String errorId = JsonUtils.getString(errorJson, "id");
            // An error without an id throws instead of producing an error with no id.
            if (errorId == null) {
                throw new NullPointerException("id is null");
            }
            this.error = new RsError(errorId, JsonUtils.getString(errorJson, "message"));
        }
    }

    /**
     * Copies the measured values, source, station, update time, availability and error. It does
     * not copy providerId, link, thunderstorm or the precipitation data; clone copies those
     * separately.
     */
    public final void copyFrom(Weather w) {
        Intrinsics.checkNotNullParameter(w, "w");
        markChanged();
        this.temperature.copyFrom(w.temperature);
        this.feelsLike.copyFrom(w.feelsLike);
        this.sky.copyConditionsFrom(w.sky);
        this.wind.copyWindFrom(w.wind);
        this.water.copyFrom(w.water);
        this.humidity.copyFrom(w.humidity);
        this.pressure.copyFrom(w.pressure);
        // Visibility gets a reset, a copy of only its value, and then a pending mark, because the
        // whole object is bound to this weather's own sky rather than to the source's sky.
        this.visibility.reset();
        this.visibility.value.copyFrom(w.visibility.value);
        this.visibility.markPending();
        this.ultraVioletIndex.copyFrom(w.ultraVioletIndex);
        this.source = w.getSource();
        this.stationId = w.stationId;
        this.updateTime.copyFrom(w.updateTime);
        this.available = w.available;
        RsError otherError = w.error;
        this.error = otherError != null ? new RsError(otherError) : null;
    }

    /**
     * Like the other setters, this only clears the pristine flag; listeners hear nothing until
     * refresh.
     */
    public final void setError(RsError error) {
        Intrinsics.checkNotNullParameter(error, "error");
        this.error = new RsError(error);
        markChanged();
    }

    public final void setThunderstorm(boolean thunderstorm) {
        this.thunderstorm = thunderstorm;
        markChanged();
    }

    public final void setSource(String source) {
        this.source = source;
        markChanged();
    }

    /**
     * The link is written only when it is set. Error and feelsLike are not written, so reading
     * this output with updateFrom leaves error null.
     */
    public final void writeTo(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        WeatherLink weatherLink = this.link;
        if (weatherLink != null) {
            map.put("link", weatherLink.toJsonElement());
        }
        JsonUtils.putObject(map, "sky", this.sky.toJsonObject());
        JsonUtils.putObject(map, "temperature", this.temperature.toJsonObject());
        JsonUtils.putObject(map, "wind", this.wind.toJsonObject());
        JsonUtils.putObject(map, "water", this.water.toJsonObject());
        JsonUtils.putObject(map, "humidity", this.humidity.toJsonObject());
        JsonUtils.putObject(map, "pressure", this.pressure.toJsonObject());
        JsonUtils.putObject(map, "visibility", this.visibility.value.toJsonObject());
        JsonUtils.putObject(map, "ultraVioletIndex", this.ultraVioletIndex.toJsonObject());
        JsonUtils.putObject(map, "updateTime", this.updateTime.toJsonObject());
        // Written under provider and station, the objects in which updateFrom looks for an id key.
        JsonUtils.putObject(map, "provider", new KeyedStringEntity(this.providerId, "id").toJsonObject());
        JsonUtils.putObject(map, "station", new KeyedStringEntity(this.stationId, "id").toJsonObject());
    }

    @Override
    public String toString() {
        // Builds multi-line debug text with one entry per provided value and skips unset values. A
        // missing availability adds a "no weather" line first, and the text always ends with an
        // extra blank line.
        StringBuilder lines = new StringBuilder();
        if (!this.available) {
            lines.append("no weather");
            lines.append("\n");
        }
        if (this.temperature.isProvided()) {
            if (Float.isNaN(this.temperature.getValue())) {
                // A NaN temperature is logged as severe before it is rounded.
                Logger.logSevere("nan");
            }
            // Temperature and feels-like are rounded to whole numbers; for example, 12.5 becomes
            // 13.
            lines.append(Intrinsics.stringPlus("temperature: ", Integer.valueOf(MathKt.roundToInt(this.temperature.getValue()))));
            lines.append("\n");
        }
        if (this.feelsLike.isProvided()) {
            lines.append(Intrinsics.stringPlus("feels like: ", Integer.valueOf(MathKt.roundToInt(this.feelsLike.getValue()))));
            lines.append("\n");
        }
        DataEntity sky = this.sky;
        if (sky.isProvided()) {
            // Sky and wind are printed as their own indented blocks under a heading line.
            lines.append(Intrinsics.stringPlus("sky:\n", TextUtil.INSTANCE.indent(sky.toString())));
            lines.append("\n");
        }
        DataEntity wind = this.wind;
        if (wind.isProvided()) {
            lines.append(Intrinsics.stringPlus("wind:\n", TextUtil.INSTANCE.indent(wind.toString())));
            lines.append("\n");
        }
        DataEntity water = this.water;
        if (water.isProvided()) {
            lines.append(Intrinsics.stringPlus("water: ", water));
            lines.append("\n");
        }
        FloatEntity humidity = this.humidity;
        if (humidity.isProvided()) {
            lines.append(Intrinsics.stringPlus("humidity: ", humidity));
            lines.append("\n");
        }
        FloatEntity pressure = this.pressure;
        if (pressure.isProvided()) {
            lines.append(Intrinsics.stringPlus("pressure: ", pressure));
            lines.append("\n");
        }
        DewPoint dewPoint = this.dewPoint;
        if (dewPoint.isProvided()) {
            lines.append(Intrinsics.stringPlus("dew point: ", dewPoint));
            lines.append("\n");
        }
        VisibilityEntity visibilityEntity = this.visibility.value;
        if (visibilityEntity.isProvided()) {
            lines.append(Intrinsics.stringPlus("visibility: ", visibilityEntity));
            lines.append("\n");
        }
        DataEntity ultraVioletIndex = this.ultraVioletIndex;
        if (ultraVioletIndex.isProvided()) {
            lines.append(Intrinsics.stringPlus("uv:", ultraVioletIndex));
            lines.append("\n");
        }
        if (this.error != null) {
            lines.append(Intrinsics.stringPlus("error: ", this.error));
            lines.append("\n");
        }
        if (this.source != null) {
            lines.append(Intrinsics.stringPlus("source: ", this.source));
            lines.append("\n");
        }
        if (this.updateTime.isProvided()) {
            lines.append(Intrinsics.stringPlus("update time:", this.updateTime));
            lines.append("\n");
        }
        lines.append("\n");
        String text = lines.toString();
        Intrinsics.checkNotNullExpressionValue(text, "lines.append(\"\\n\").toString()");
        return text;
    }

    /**
     * This weather as the landscape layers read it (the ocean sound's wind).
     */
    public final app.core.landscape.render.layer.weather.RenderLayer layer = new app.core.landscape.render.layer.weather.RenderLayer(this);
}
