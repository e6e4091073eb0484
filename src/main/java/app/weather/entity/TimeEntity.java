/*
 * Time value kept in two forms. text is the raw string from the JSON and is what addToMap writes
 * back. timeMillis is its parsed form from Clock.parseTime and is what toString formats. copyFrom
 * copies timeMillis and status but leaves text as it was.
 */
package app.weather.entity;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.time.Clock;

public final class TimeEntity extends DataEntity {
    public long timeMillis;
    private String text;

    @Override
    public void reset() {
        super.reset();
        this.timeMillis = 0;
        this.text = null;
    }

    @Override
    public void addToMap(Map<String, JsonElement> map) {
        super.addToMap(map);
        JsonUtils.setString(map, "value", this.text);
    }

    @Override
    public void readFrom(JsonObject jo) {
        super.readFrom(jo);
        String value = JsonUtils.getString(jo, "value");
        this.text = value;
        // No text gives 0 millis.
        this.timeMillis = value != null ? Clock.parseTime(value) : 0;
    }

    public final void copyFrom(TimeEntity other) {
        this.timeMillis = other.timeMillis;
        this.error = other.error;
        this.source = other.source;
    }

    @Override
    public String toString() {
        return Intrinsics.stringPlus(Clock.formatTime(this.timeMillis), "");
    }
}
