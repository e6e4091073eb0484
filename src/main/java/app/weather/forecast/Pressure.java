/*
 * Adds to the float pressure value a trend that travels in the same json object. The trend is
 * written only when known and is cleared together with the value.
 */
package app.weather.forecast;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.entity.FloatEntity;
import rs.lib.mp.json.JsonUtils;

/**
 * Air pressure in hPa plus its trend (negative falling, positive rising, NaN unknown).
 * Json: {"value":"1013","trend":"-1"}.
 */
public final class Pressure extends FloatEntity {
    public float trend = Float.NaN;

    @Override
    public void reset() {
        super.reset();
        this.trend = Float.NaN;
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        if (!Float.isNaN(this.trend)) {
            JsonUtils.setFloat(map, "trend", this.trend);
        }
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        // With no object the trend falls back to NaN, the same value that reset gives.
        this.trend = jo != null ? JsonUtils.getFloat(jo, "trend") : Float.NaN;
    }
}
