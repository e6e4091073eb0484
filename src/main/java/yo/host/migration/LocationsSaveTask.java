/*
 * Moves the favorite and recent location objects from the options JSON into the JSON map table
 * under the key location, then removes both objects from the options. doNeed runs the task when
 * either object exists. doRun builds and stores the merged JSON, and doFinish clears the old keys
 * afterwards.
 */
package yo.host.migration;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.serialization.json.JsonObject;

import org.json.JSONObject;

import app.db.DatabaseHolder;
import app.db.JsonMapQueries;

import com.squareup.sqldelight.TransactionWithoutReturn;

import lib.android.json.JsonUtil;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;

import yo.lib.model.repository.Options;

public final class LocationsSaveTask extends ThreadTask {
    @Override
    protected void doFinish(TaskEvent e) {
        // Removes both legacy objects, so doNeed is false on the next run.
        Options o = Options.getWrite();
        o.enableModifications();
        JsonUtil.remove(o.getJson(), "favoriteLocations");
        JsonUtil.remove(o.getJson(), "recentLocations");
        o.invalidate();
        o.disableModifications();
    }

    @Override
    protected boolean doNeed() {
        Options o = Options.getRead();
        return JsonUtil.getObjectOrNull(o.getJson(), "favoriteLocations") != null || JsonUtil.getObjectOrNull(o.getJson(), "recentLocations") != null;
    }

    @Override
    public void doRun() {
        Options o = Options.getRead();
        // Favorite locations are merged at the top level, recent locations go under their own key
        Map map = new LinkedHashMap<>();
        // Each org.json object is serialized and parsed again so that it can be held as a kotlinx
        // JsonObject.
        JSONObject favoriteLocations = JsonUtil.getObjectOrNull(o.getJson(), "favoriteLocations");
        if (favoriteLocations != null) {
            String favoriteLocationsJson = JsonUtil.toJsonString(favoriteLocations);
            // For example, favorites {"a":1,"b":2} and recents {"c":3} give
            // {"a":1,"b":2,"recentLocations":{"c":3}}.
            for (Map.Entry entry : ((JsonObject) JsonUtils.parse(favoriteLocationsJson)).entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        JSONObject recentLocations = JsonUtil.getObjectOrNull(o.getJson(), "recentLocations");
        if (recentLocations != null) {
            String recentLocationsJson = JsonUtil.toJsonString(recentLocations);
            JsonUtils.put(map, "recentLocations", JsonUtils.parse(recentLocationsJson));
        }
        String jsonStore = JsonUtils.stringify(new JsonObject(map));
        JsonMapQueries tmp = DatabaseHolder.INSTANCE.getDatabase().getJsonMapQueries();
        tmp.transaction(false, new Function1<TransactionWithoutReturn, Unit>() {
            @Override
            public Unit invoke(TransactionWithoutReturn transaction) {
                // A rollback is reported to the crash reporter as an error about unsaved
                // properties.
                transaction.afterRollback(() -> {
                    CrashReporter.Companion.logException(new IllegalStateException("jsonMap transaction error, LocationManager properties were not saved."));
                    return Unit.INSTANCE;
                });
                transaction.afterCommit(() -> Unit.INSTANCE);
                tmp.put("location", jsonStore);
                return Unit.INSTANCE;
            }
        });
    }
}
