/*
 * Direction value that adds a variable flag to FloatEntity. The constructor marks it
 * "notProvided". readFrom sets the flag to false for null input or a missing key, and
 * copyVariableFrom copies value, status and flag together.
 */
package app.weather.forecast;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.entity.FloatEntity;
import rs.lib.mp.json.JsonUtils;

public final class WindDirection extends FloatEntity {
    public boolean variable;

    public WindDirection() {
        this.error = "notProvided";
    }

    @Override
    public void reset() {
        super.reset();
        this.variable = false;
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        JsonUtils.setBoolean(map, "variable", this.variable, false);
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        this.variable = jo != null && JsonUtils.getBoolean(jo, "variable", false);
    }

    public final void copyVariableFrom(WindDirection p) {
        super.copyFrom(p);
        this.variable = p.variable;
    }
}
