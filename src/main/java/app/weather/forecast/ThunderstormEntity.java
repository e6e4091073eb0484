/*
 * Keeps one thunderstorm flag next to the DataEntity status. isActive, getValue and isPresent all
 * return the same field, and setActive lets code outside json reading mark the flag as known.
 */
package app.weather.forecast;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.entity.DataEntity;
import rs.lib.mp.json.JsonUtils;

/**
 * Thunderstorm flag of the sky. Json: {"value":"true"}; a present object without "value" is active.
 */
public final class ThunderstormEntity extends DataEntity {
    private boolean active;

    @Override
    public void reset() {
        super.reset();
        this.active = false;
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        JsonUtils.setBoolean(map, "value", this.active, false);
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        // The default true makes an object such as {} read as an active storm, while a null object
        // reads as inactive; {"value":"false"} gives false.
        this.active = jo != null && JsonUtils.getBoolean(jo, "value", true);
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean getValue() {
        return this.active;
    }

    public final boolean isPresent() {
        return this.active;
    }

    /**
     * Setting the flag makes the entity provided.
     */
    public final void setActive(boolean value) {
        this.active = value;
        this.error = null;
    }

    public final void copyFrom(ThunderstormEntity other) {
        // The status is copied first and then the flag, so the copy matches the source in both.
        copyStatusFrom(other);
        this.active = other.active;
    }

    @Override
    public String toString() {
        return String.valueOf(this.active);
    }
}
