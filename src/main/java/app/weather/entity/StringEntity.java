/*
 * String value that counts as present when it is non-null. Because setValue clears error and runs
 * after super.readFrom, readFrom always ends with error null, even for null input.
 */
package app.weather.entity;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

public class StringEntity extends DataEntity {
    private String value;

    @Override
    public void reset() {
        // setValue must come before super.reset, or its cleared error would replace the marker.
        setValue(null);
        super.reset();
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        JsonUtils.setString(map, "value", this.value);
    }

    @Override
    public boolean isProvided() {
        // This ignores error entirely, unlike the base test.
        return this.value != null;
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        setValue(jo != null ? JsonUtils.getString(jo, "value") : null);
    }

    public final String getValue() {
        return this.value;
    }

    public final void copyFrom(StringEntity other) {
        setValue(other.value);
        this.error = other.error;
        this.source = other.source;
    }

    public final void setValue(String value) {
        this.value = value;
        this.error = null;
    }

    @Override
    public String toString() {
        String value = this.value;
        if (value == null) {
            return "null";
        }
        return value;
    }
}
