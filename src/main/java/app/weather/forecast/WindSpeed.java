/*
 * Speed value that adds a calm flag to FloatEntity and is marked "notProvided" when new.
 */
package app.weather.forecast;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.entity.FloatEntity;
import rs.lib.mp.json.JsonUtils;

public final class WindSpeed extends FloatEntity {
    public boolean calm;

    public WindSpeed() {
        this.error = "notProvided";
    }

    @Override
    public void reset() {
        super.reset();
        this.calm = false;
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        JsonUtils.setBoolean(map, "calm", this.calm, false);
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        // The flag is cleared before each read, so a flag from an earlier reading does not
        // survive.
        this.calm = false;
        if (jo != null && JsonUtils.getBoolean(jo, "calm", false)) {
            this.calm = true;
            // A calm reading forces the value to 0 with error null, replacing any parsed "value".
            setValue(0.0f);
        }
    }

    public final void copyCalmFrom(WindSpeed p) {
        super.copyFrom(p);
        this.calm = p.calm;
    }
}
