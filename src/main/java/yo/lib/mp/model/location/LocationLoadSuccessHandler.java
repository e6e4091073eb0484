/*
 * Runs on the task's thread after the load transaction commits, moving what LocationMapLoadTask
 * read into the location model.
 */
package yo.lib.mp.model.location;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

final class LocationLoadSuccessHandler extends Lambda implements Function0 {
    final LocationMapLoadTask task;

    LocationLoadSuccessHandler(LocationMapLoadTask task) {
        super(0);
        this.task = task;
    }

    @Override
    public Object invoke() {
        handle();
        return Unit.INSTANCE;
    }

    public final void handle() {
        // Emptiness is taken from the stored records before processLocations runs, so a default
        // location added during processing does not make the list count as non-empty.
        this.task.getLocationManager().properties.setLocationsEmpty(LocationMapLoadTask.getLocationMap(this.task).isEmpty());
        LocationMapLoadTask loadTask = this.task;
        loadTask.processLocations(LocationMapLoadTask.getLocationMap(loadTask));
        String jsonText = this.task.getJsonText();
        // With no stored 'location' record the text is null, and the properties are left as they
        // were.
        if (jsonText != null) {
            JsonObject json = JsonUtils.parseObject(jsonText);
            this.task.getLocationManager().properties.readJson(json);
        }
    }
}
