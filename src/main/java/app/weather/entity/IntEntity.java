/*
 * Integer value with 0 standing in for absent or unparsable input. Unlike FloatEntity it keeps the
 * base status test, so being provided depends on error alone, and a value of 0 can still count as
 * provided.
 */
package app.weather.entity;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

public final class IntEntity extends DataEntity {
    public int value;

    @Override
    public void reset() {
        this.value = 0;
        super.reset();
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        // The value is written only when error is not the marker, so a reset entity writes no
        // value.
        if (isProvided()) {
            JsonUtils.setInt(map, "value", this.value);
        }
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        if (jo == null) {
            this.value = 0;
            return;
        }
        String valueJo = JsonUtils.getString(jo, "value");
        if (valueJo == null) {
            this.value = 0;
            return;
        }
        // A non-numeric text gives 0, while error keeps what super.readFrom read from the JSON.
        try {
            this.value = Integer.parseInt(valueJo);
        } catch (NumberFormatException e) {
            this.value = 0;
        }
    }

    public final int getValue() {
        return this.value;
    }

    public final void copyFrom(IntEntity other) {
        this.value = other.getValue();
        this.error = other.error;
        this.source = other.source;
    }

    @Override
    public String toString() {
        String error = this.error;
        if (error == null) {
            // Without an error the value prints through float, so 5 shows as "5.0". With an error
            // it prints as an integer, as in "5, error  x".
            return String.valueOf((float) getValue());
        }
        return new StringBuilder().append(getValue()).append(", error  ").append(error).toString();
    }
}
