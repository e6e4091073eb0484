/*
 * Wind made of speed, gusts and direction entities, with its own status on top. A new Wind is
 * marked "notProvided". readFrom fills the children from nested objects, and addToMap always
 * writes speed and direction but writes gusts only when provided. copyWindFrom uses the subtype
 * copies, so the calm and variable flags travel with the values.
 */
package app.weather.forecast;

import java.util.Map;

import kotlin.math.MathKt;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.entity.DataEntity;
import rs.lib.mp.json.JsonUtils;

public final class Wind extends DataEntity {
    public WindSpeed speed = new WindSpeed();
    public WindSpeed gusts = new WindSpeed();
    public WindDirection direction = new WindDirection();

    public Wind() {
        this.error = "notProvided";
    }

    @Override
    public void reset() {
        super.reset();
        this.speed.reset();
        this.gusts.reset();
        this.direction.reset();
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        JsonUtils.setJsonObject(map, "speed", this.speed.toJsonObject());
        JsonUtils.setJsonObject(map, "direction", this.direction.toJsonObject());
        if (this.gusts.isProvided()) {
            JsonUtils.setJsonObject(map, "gusts", this.gusts.toJsonObject());
        }
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        // On null input only the status is marked; the children keep their previous values.
        if (jo == null) {
            return;
        }
        this.speed.readFrom(JsonUtils.getJsonObject(jo, "speed"));
        // Gusts are reset first, so a missing "gusts" key leaves them NaN instead of keeping the
        // previous reading.
        this.gusts.reset();
        JsonObject gustsJson = JsonUtils.getJsonObject(jo, "gusts");
        if (gustsJson != null) {
            // Gusts may be given as a plain "speed" number instead of a value entity.
            float value = JsonUtils.getFloat(gustsJson, "speed");
            // value == value is false only for NaN. In that case the object is read as a full
            // entity; otherwise the number is taken directly.
            if (!(value == value)) {
                this.gusts.readFrom(gustsJson);
            } else {
                this.gusts.setValue(value);
                this.gusts.error = null;
            }
        }
        this.direction.readFrom(JsonUtils.getJsonObject(jo, "direction"));
    }

    public final void copyWindFrom(Wind other) {
        super.copyStatusFrom(other);
        this.speed.copyCalmFrom(other.speed);
        this.gusts.copyFrom(other.gusts);
        this.direction.copyVariableFrom(other.direction);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (this.speed.isProvided()) {
            // speed.isProvided is a NaN test, so roundToInt never receives NaN here.
            text.append("speed  ").append(MathKt.roundToInt(this.speed.getValue())).append("\n");
        }
        if (this.gusts.isProvided() && !Float.isNaN(this.gusts.getValue())) {
            text.append("gustsSpeed  ").append(MathKt.roundToInt(this.gusts.getValue())).append("\n");
        }
        if (this.direction.isProvided() && !Float.isNaN(this.direction.getValue())) {
            text.append("direction  ").append(this.direction).append("\n");
        }
        return text.toString();
    }
}
