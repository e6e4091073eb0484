/*
 * Loads stored locations and location-manager properties from the database, then registers them on
 * the task's own thread. doRun reads the 'location' JSON record and every location row inside one
 * transaction, filling jsonText and locationMap. A commit posts LocationLoadSuccessHandler, and a
 * rollback runs LocationLoadErrorHandler. processLocations turns each record into a LocationInfo,
 * adding its city first when needed, and makes sure a built-in default entry exists. doFinish
 * tells the manager the load is complete.
 */
package yo.lib.mp.model.location;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.db.Database;
import app.db.JsonMapRecord;
import app.db.LocationRecord;
import app.db.DatabaseHolder;
import com.squareup.sqldelight.TransactionWithoutReturn;

import kotlin.Unit;

import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.task.ThreadTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.strings.ThreadAssert;

public final class LocationMapLoadTask extends ThreadTask {
    private final LocationManager locationManager;
    private String jsonText;
    /**
     * Keyed by each record's stored id; it is filled only in doRun and read by the success handler
     * through getLocationMap.
     */
    private final HashMap<String, LocationRecord> locationMap = new HashMap<>();

    public LocationMapLoadTask(LocationManager locationManager) {
        super();
        this.locationManager = locationManager;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // Only a successful run may reach here; otherwise an IllegalArgumentException is raised
        // and the manager is not notified.
        if (!this.isSuccess()) {
            throw new IllegalArgumentException("Failed requirement.");
        } else {
            this.locationManager.onLoadFinish();
            return;
        }
    }

    @Override
    public void doRun() {
        Database database = DatabaseHolder.INSTANCE.getDatabase();
        // Reads the stored properties and all locations inside one transaction
        database.transaction(false, receiver -> {
            TransactionWithoutReturn transaction = (TransactionWithoutReturn) receiver;
            // Registered before the reads below, so a rollback caused by them still reaches the
            // error handler.
            transaction.afterRollback(new LocationLoadErrorHandler(this));
            // The handler registers the locations, which belong to this task's (main) thread, so it
            // is posted there; it runs before the task's finish, which is posted after this run.
            LocationLoadSuccessHandler successHandler = new LocationLoadSuccessHandler(this);
            transaction.afterCommit(() -> {
                getThreadController().post((Runnable) successHandler::invoke);
                return Unit.INSTANCE;
            });
            // executeAsOneOrNull returns null when no record is stored under the 'location' key.
            JsonMapRecord jsonRecord = (JsonMapRecord) database.getJsonMapQueries().get("location").executeAsOneOrNull();
            this.setJsonText(jsonRecord == null ? null : jsonRecord.getValue());
            Iterator it = database.getLocationQueries().selectAll().executeAsList().iterator();
            while (it.hasNext()) {
                LocationRecord record = (LocationRecord) it.next();
                // A later row with the same id replaces an earlier one.
                this.locationMap.put(record.getId(), record);
            }
            return Unit.INSTANCE;
        });
    }

    public final void processLocations(HashMap<String, LocationRecord> locationMap) {
        // Asserts the main thread, the thread the success handler is posted to from doRun.
        ThreadAssert.assertMainThread();
        Iterator<Map.Entry<String, LocationRecord>> it = locationMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LocationRecord> entry = it.next();
            String id = entry.getKey();
            LocationRecord record = entry.getValue();
            LocationInfo info = LocationInfo.Companion.fromJson(record.getJson());
            LocationInfo3 serverInfo = info.getServerInfo();
            if (serverInfo.hasCity()) {
                // A server city of '123' is looked up as 'gn:123', both in the collection and
                // among the loaded records.
                String cityId = LocationIdUtils.normalizeNullableId(serverInfo.getCity());
                if (LocationInfoCollection.findInfo(cityId) == null) {
                    // The city must be one of the loaded records. If it is missing, the crash is
                    // reported and this entry is skipped; later entries and the Oxford default are
                    // still processed.
                    LocationRecord cityRecord = locationMap.get(cityId);
                    if (cityRecord == null) {
                        CrashReporter.Companion.setStringKey("id", id);
                        CrashReporter.Companion.setStringKey("cityId", cityId);
                        CrashReporter.Companion.logException(new IllegalStateException("cityInfo missing"));
                        continue;
                    }
                    LocationInfo cityInfo = LocationInfo.Companion.fromJson(cityRecord.getJson());
                    // The city is added before the location that names it, so the collection holds
                    // the city by the time the location is added below.
                    LocationInfoCollection.INSTANCE.add2(cityInfo);
                }
            }
            // Skipping ids already present prevents a second add when this record was already
            // added as another entry's city.
            if (LocationInfoCollection.findInfo(id) == null) {
                LocationInfoCollection.INSTANCE.add2(info);
            }
        }
        // The check is against the record map, so the default is added only when no stored row has
        // exactly the id 'gn:2640729'.
        if (!locationMap.containsKey("gn:2640729")) {
            JsonObject json = JsonElementKt.getJsonObject(JsonUtils.parse(JsonUtils.trimJson("        {\n            \"landscape\": \"com.yowindow.village\",\n\t\t    \"server\": {\n                \"id\": \"gn:2640729\",\n                \"name\": \"Oxford\",\n                \"path\": \"2635167/6269131/2640729\",\n                \"latitude\": \"51.75\",\n                \"longitude\": \"-1.26\",\n                \"e_time_zone\": \"01:00\",\n                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n                \"icao\": \"EGTK\",\n                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n            }\n        }")));
            LocationInfo oxfordLocation = new LocationInfo(null);
            // A false result means the embedded JSON could not be read into a location, and this
            // is treated as fatal.
            if (!oxfordLocation.readJson(json)) {
                throw new RuntimeException("oxford data are broken");
            } else {
                LocationInfoCollection.INSTANCE.add2(oxfordLocation);
            }
        }
    }

    public final String getJsonText() {
        return this.jsonText;
    }

    public final void setJsonText(String jsonText) {
        this.jsonText = jsonText;
    }

    public final LocationManager getLocationManager() {
        return this.locationManager;
    }

    /**
     * Static accessor so the handler classes in this package can reach the private map.
     */
    public static final HashMap getLocationMap(LocationMapLoadTask task) {
        return task.locationMap;
    }
}
