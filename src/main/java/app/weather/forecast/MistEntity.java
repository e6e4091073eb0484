/*
 * Holds a nullable mist or fog label for the sky and carries it through the DataEntity json and
 * copy cycle. The base class handles the status and this class handles the label.
 */
package app.weather.forecast;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.entity.DataEntity;
import rs.lib.mp.json.JsonUtils;

/**
 * Mist or fog state of the sky, e.g. "mist", "fog"; null means none. Json: {"value":"fog"}.
 */
public final class MistEntity extends DataEntity {
    public String value;

    @Override
    public void reset() {
        super.reset();
        this.value = null;
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        JsonUtils.setString(map, "value", this.value);
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        // A null object clears the label, so reading a missing entry leaves no stale mist behind.
        this.value = jo != null ? JsonUtils.getString(jo, "value") : null;
    }

    public final void copyFrom(MistEntity other) {
        copyStatusFrom(other);
        this.value = other.value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
