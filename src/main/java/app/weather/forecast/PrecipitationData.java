/*
 * Holds the precipitation of one forecast item and moves it between fields and json: readFrom
 * fills the fields, addToMap writes them back, copyFrom copies them and reset clears them.
 * Probability and amount are plain floats with NaN for unknown, but they are written as nested
 * value objects, while snow level stays a FloatEntity. Only the type decides isProvided, and the
 * helper predicates sort the type for callers such as Visibility.
 */
package app.weather.forecast;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.PrecipitationAmounts;
import app.weather.entity.DataEntity;
import app.weather.entity.FloatEntity;
import rs.lib.mp.json.JsonUtils;

/**
 * Precipitation of one forecast item: type ("no", "rain", "snow", "hail", "sleet"), mode, intensity,
 * probability (0..1, NaN when unknown), amount in mm (NaN when unknown) and snow level.
 * Json: {"type":"rain","mode":"showers","intensity":"light","probability":{"value":"0.4"},
 * "amount":{"value":"1.2"},"snowLevel":{"value":"800"},"freezing":"true"}.
 */
public final class PrecipitationData extends DataEntity {
    public String type;
    public String mode;
    public String intensity;
    public float probability = Float.NaN;
    public float amount = Float.NaN;
    /**
     * Derived from amount on every read and never written by addToMap, so it survives json only
     * through amount.
     */
    public PrecipitationAmounts amounts;
    public boolean freezing;
    public FloatEntity snowLevel = new FloatEntity();

    public PrecipitationData() {
        // A new instance starts with the "notProvided" error status.
        this.error = "notProvided";
    }

    @Override
    public void reset() {
        super.reset();
        this.type = null;
        this.mode = null;
        this.intensity = null;
        this.probability = Float.NaN;
        this.amount = Float.NaN;
        this.amounts = null;
        this.freezing = false;
        this.snowLevel.reset();
    }

    @Override
    public boolean isProvided() {
        // Only the type counts, so an item with a probability but no type is not provided, while
        // type "no" is provided.
        return this.type != null;
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        JsonUtils.setString(map, "type", this.type);
        JsonUtils.setString(map, "mode", this.mode);
        JsonUtils.setString(map, "intensity", this.intensity);
        // NaN values are left out rather than written, and readFrom turns a missing object back
        // into NaN.
        if (!Float.isNaN(this.probability)) {
            FloatEntity probabilityEntity = new FloatEntity();
            probabilityEntity.setValue(this.probability);
            JsonUtils.setJsonObject(map, "probability", probabilityEntity.toJsonObject());
        }
        if (!Float.isNaN(this.amount)) {
            FloatEntity amountEntity = new FloatEntity();
            amountEntity.setValue(this.amount);
            JsonUtils.setJsonObject(map, "amount", amountEntity.toJsonObject());
        }
        if (this.snowLevel.isProvided()) {
            JsonUtils.setJsonObject(map, "snowLevel", this.snowLevel.toJsonObject());
        }
        // readFrom uses the same default false, so a missing "freezing" entry reads back as not
        // freezing.
        JsonUtils.setBoolean(map, "freezing", this.freezing, false);
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        // With no json the fields are cleared after the base read, so an absent precipitation
        // object leaves no stale values.
        if (jo == null) {
            reset();
            return;
        }
        this.type = JsonUtils.getString(jo, "type");
        this.mode = JsonUtils.getString(jo, "mode");
        this.intensity = JsonUtils.getString(jo, "intensity");
        JsonObject probabilityJson = JsonUtils.getJsonObject(jo, "probability");
        // For example, {"probability":{"value":"0.4"}} gives 0.4, and a missing object gives NaN.
        this.probability = probabilityJson == null ? Float.NaN : JsonUtils.getFloat(probabilityJson, "value");
        JsonObject amountJson = JsonUtils.getJsonObject(jo, "amount");
        this.amount = amountJson == null ? Float.NaN : JsonUtils.getFloat(amountJson, "value");
        // Rebuilt from the amount on each read, e.g. 1.2 mm gives PrecipitationAmounts.of(1.2f);
        // an unknown amount gives null.
        this.amounts = Float.isNaN(this.amount) ? null : PrecipitationAmounts.of(this.amount);
        this.snowLevel.readFrom(JsonUtils.getJsonObject(jo, "snowLevel"));
        this.freezing = JsonUtils.getBoolean(jo, "freezing", false);
    }

    public final void copyFrom(PrecipitationData other) {
        copyStatusFrom(other);
        this.type = other.type;
        this.mode = other.mode;
        this.intensity = other.intensity;
        this.probability = other.probability;
        this.amount = other.amount;
        // Both objects then share the same PrecipitationAmounts instance.
        this.amounts = other.amounts;
        this.freezing = other.freezing;
        this.snowLevel.copyFrom(other.snowLevel);
    }

    public final boolean isRain() {
        return "rain".equals(this.type);
    }

    public final boolean isSnow() {
        // Sleet counts as snow, so isSnowing, hasSnow and the Visibility estimate treat it as
        // snow.
        return "snow".equals(this.type) || "sleet".equals(this.type);
    }

    public final boolean isHail() {
        return "hail".equals(this.type);
    }

    public final boolean isFreezing() {
        return this.freezing;
    }

    /**
     * True for any falling precipitation, i.e. a type other than "no".
     */
    public final boolean hasData() {
        // This differs from isProvided, which is true for "no".
        return this.type != null && !"no".equals(this.type);
    }

    public final boolean isRaining() {
        return isRain();
    }

    public final boolean isSnowing() {
        return isSnow();
    }

    public final boolean hasRain() {
        return isRain();
    }

    public final boolean hasSnow() {
        return isSnow();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The type is always printed, even when null; the other four fields appear only when
        // known, and snow level and freezing are not printed.
        sb.append("type  ").append(this.type).append("\n");
        if (this.mode != null) {
            sb.append("mode  ").append(this.mode).append("\n");
        }
        if (this.intensity != null) {
            sb.append("intensity  ").append(this.intensity).append("\n");
        }
        if (!Float.isNaN(this.probability)) {
            sb.append("probability  ").append(this.probability).append("\n");
        }
        if (!Float.isNaN(this.amount)) {
            sb.append("amount  ").append(this.amount).append("\n");
        }
        return sb.toString();
    }

    /**
     * The intensity as a 0..1 scale from PrecipitationTables.scales ("light" 0.1, "regular" and
     * "unknown" 0.5, "heavy" 1); no intensity reads as "unknown".
     */
    public final float getIntensity() {
        // An intensity that is not in the table also gives 0.5 through the null check.
        Float scale = app.weather.PrecipitationTables.scales.get(this.intensity == null ? "unknown" : this.intensity);
        return scale == null ? 0.5f : scale;
    }
}
