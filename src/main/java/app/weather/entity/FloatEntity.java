/*
 * Float value whose absence is NaN rather than the error marker: isProvided and isMissing test NaN
 * only. setValue clears error on every write. That is why readFrom sets the marker after writing
 * NaN, and why readFrom always ends with error either null or the marker, whatever error text the
 * JSON held.
 */
package app.weather.entity;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

public class FloatEntity extends DataEntity {
    private float value = Float.NaN;

    @Override
    public void reset() {
        // Order matters: setValue clears error, so super.reset must run after it to leave the
        // marker in place.
        setValue(Float.NaN);
        super.reset();
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        JsonUtils.setFloat(map, "value", this.value);
    }

    @Override
    public boolean isProvided() {
        return !Float.isNaN(this.value);
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        if (jo == null) {
            setValue(Float.NaN);
            this.error = "notProvided";
            return;
        }
        // The value is read as a string and parsed. A text that does not parse gives NaN with
        // error null, so the entity then reads as missing but is not marked "notProvided".
        String valueJo = JsonUtils.getString(jo, "value");
        if (valueJo == null) {
            setValue(Float.NaN);
            this.error = "notProvided";
            return;
        }
        try {
            setValue(Float.parseFloat(valueJo));
        } catch (NumberFormatException e) {
            setValue(Float.NaN);
        }
    }

    public final float getValue() {
        return this.value;
    }

    /**
     * Linear blend toward other by t. For example, this 10, other 20 and t 0.25 give 10 + 0.25 *
     * 10 = 12.5. If either side is NaN nothing changes, error included. t is not clamped here.
     */
    public final void blendFrom(FloatEntity other, float t) {
        float v0 = this.value;
        float v1 = other.value;
        if (Float.isNaN(v0) || Float.isNaN(v1)) {
            return;
        }
        setValue(v0 + (t * (v1 - v0)));
        this.error = null;
    }

    public final boolean isMissing() {
        return Float.isNaN(this.value);
    }

    public final void copyFrom(FloatEntity other) {
        setValue(other.value);
        this.error = other.error;
        this.source = other.source;
    }

    public final void setValue(float value) {
        this.value = value;
        this.error = null;
    }

    @Override
    public String toString() {
        String error = this.error;
        if (error == null) {
            return String.valueOf(this.value);
        }
        // For example, a reset entity prints "NaN, error  notProvided".
        return new StringBuilder().append(this.value).append(", error  ").append(error).toString();
    }
}
