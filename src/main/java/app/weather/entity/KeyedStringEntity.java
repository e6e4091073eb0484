/*
 * Writes a fixed string under a key chosen by the caller, next to the base status. The value and
 * key are set once in the constructor, and nothing here reads them back from JSON.
 */
package app.weather.entity;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;

import rs.lib.mp.json.JsonUtils;

public final class KeyedStringEntity extends DataEntity {
    private final String key;
    private String value;

    public KeyedStringEntity(String value, String keyName) {
        this.value = value;
        this.key = keyName;
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        String value = this.value;
        if (value != null) {
            if (value == null) {
                throw new IllegalArgumentException("NOT implemented: " + this.value);
            }
            JsonUtils.setString(map, this.key, value);
        }
    }
}
