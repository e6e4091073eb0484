/*
 * Represents one collectible item of an EggModel: its index in the model's list, its colors, its
 * target app package, an enabled flag and a found state. The constructor inserts the egg into the
 * model's list at its index, so that index must not exceed the current list size. Marking an egg
 * found first tells the model, which fires its added and changed signals, and then fires the egg's
 * own changedSignal. The found flag is the only state read back from JSON.
 */
package n.e.j.b.c.egg;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.json.JsonUtils;

public final class Egg {
    public String appPackage;
    private final int index;
    private boolean found;
    private boolean enabled;
    private int primaryColor;
    private int secondaryColor;
    private EventFlow<Object> changedSignal;
    private final EggModel model;

    public Egg(EggModel model, int index) {
        this.model = model;
        this.index = index;
        this.changedSignal = new EventFlow<>(false, 1, null);
        // The primary color starts at -1 and the secondary at 0 until set; eggs that the model
        // leaves unconfigured keep these values.
        this.primaryColor = -1;
        this.model.getEggs().add(index, this);
    }

    public final EventFlow<Object> getChangedSignal() {
        return this.changedSignal;
    }

    public final int getPrimaryColor() {
        return this.primaryColor;
    }

    public final int getSecondaryColor() {
        return this.secondaryColor;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final boolean getFound() {
        return this.found;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setFound(boolean found) {
        // Repeating the current value does nothing, so no signal fires. Clearing found fires only
        // the egg's own signal and never the model's added signal.
        if (this.found == found) {
            return;
        }
        this.found = found;
        if (found) {
            this.model.addEgg(this);
        }
        this.changedSignal.dispatch(null);
    }

    public final void setPrimaryColor(int color) {
        this.primaryColor = color;
    }

    public final void setSecondaryColor(int color) {
        this.secondaryColor = color;
    }

    public final void loadFromJson(JsonObject parent) {
        // A missing "found" key reads as false, which clears an egg that was found and fires its
        // signal. The saved id is not read back.
        setFound(JsonUtils.getBoolean(parent, "found", false));
    }

    public final void saveToJson(Map<String,JsonElement>parent) {
        JsonUtils.putInt(parent, "id", this.index);
        JsonUtils.putBoolean(parent, "found", this.found, false);
    }
}
