/*
 * Holds one location id that can be read from and written to JSON under the key 'locationId'. Once
 * notifications are enabled, every load, set and save first checks that it runs on the platform's
 * expected thread. While notifications are disabled, those checks are skipped.
 */
package yo.lib.mp.model.location;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.json.JsonUtils;

public final class LocationIdHolder {
    private String locationId;
    private boolean notifyEnabled;

    private final void notifyChanged() {
        // Disabled by default, since the boolean field starts false.
        if (!this.notifyEnabled) {
            return;
        }
        PlatformKt.getPlatformFactoryAlt().assertCurrentThread();
    }

    public final String getLocationId() {
        return this.locationId;
    }

    public final boolean loadFromJson(JsonObject json) {
        this.notifyChanged();
        // A null input leaves the id unchanged and returns false, although the thread check above
        // has already run.
        if (json == null) {
            return false;
        }
        // setLocationId repeats the thread check, so an enabled holder checks twice per load.
        this.setLocationId(JsonUtils.getString(json, "locationId"));
        return true;
    }

    public final void setLocationId(String locationId) {
        this.locationId = locationId;
        this.notifyChanged();
    }

    public final void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public final void saveToJson(Map<String, JsonElement> map) {
        this.notifyChanged();
        JsonUtils.putString(map, "locationId", this.locationId);
    }
}
