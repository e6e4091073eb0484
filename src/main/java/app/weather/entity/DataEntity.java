/*
 * Base type for weather values that carry a status. The error field holds the marker
 * "notProvided", an error text, or null for a usable value, and source travels with it. Subclasses
 * extend reset, addToMap, readFrom and isProvided and call the base first, so the status fields
 * are handled in one place. toJsonObject drives addToMap and returns null when nothing was
 * written.
 */
package app.weather.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

public class DataEntity {
    public String error;
    public String source;

    public void reset() {
        this.error = "notProvided";
        this.source = null;
    }

    /**
     * Status is written only for a real error text; null and the marker write nothing, so a plain
     * value serializes without error or source.
     */
    public void addToMap(Map<String, JsonElement> map) {
        String error = this.error;
        if (error != null && !Intrinsics.areEqual(error, "notProvided")) {
            JsonUtils.setString(map, "error", this.error);
            JsonUtils.setString(map, "source", this.source);
        }
    }

    /**
     * The error field starts as null, so a new base instance counts as provided until reset or
     * readFrom sets the marker.
     */
    public boolean isProvided() {
        return !Intrinsics.areEqual(this.error, "notProvided");
    }

    public void readFrom(JsonObject jo) {
        if (jo == null) {
            this.error = "notProvided";
            this.source = null;
            return;
        }
        this.error = JsonUtils.getString(jo, "error");
        this.source = JsonUtils.getString(jo, "source");
    }

    public final void copyStatusFrom(DataEntity other) {
        this.error = other.error;
        this.source = other.source;
    }

    public final JsonObject toJsonObject() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        addToMap(map);
        // Nothing written gives callers null rather than an empty object.
        if (map.isEmpty()) {
            return null;
        }
        return new JsonObject(map);
    }

    @Override
    public String toString() {
        return "YoDataEntity";
    }
}
