/*
 * Wraps the water temperature in a DataEntity whose provided state follows the temperature alone.
 * The temperature is nested as its own json object under "temperature".
 */
package app.weather.forecast;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.entity.DataEntity;
import app.weather.entity.FloatEntity;
import rs.lib.mp.json.JsonUtils;

/**
 * Water state near the location; the water temperature in Celsius. Json: {"temperature":{"value":"18"}}.
 */
public final class Water extends DataEntity {
    public FloatEntity temperature = new FloatEntity();

    public Water() {
        this.error = "notProvided";
    }

    @Override
    public void reset() {
        super.reset();
        this.temperature.reset();
    }

    @Override
    public boolean isProvided() {
        // This ignores the base provided check, so a set temperature makes the water provided
        // whatever its error status says.
        return this.temperature.isProvided();
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        JsonUtils.setJsonObject(map, "temperature", this.temperature.toJsonObject());
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        // A null object passes null on to the temperature's readFrom, leaving the clearing to
        // FloatEntity.
        this.temperature.readFrom(jo != null ? JsonUtils.getJsonObject(jo, "temperature") : null);
    }

    public final void copyFrom(Water other) {
        copyStatusFrom(other);
        this.temperature.copyFrom(other.temperature);
    }

    @Override
    public String toString() {
        return this.temperature.toString();
    }
}
