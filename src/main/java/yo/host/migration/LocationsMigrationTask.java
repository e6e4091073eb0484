/*
 * Moves legacy locations kept in a JSON array in the options into the location database table.
 * doNeed runs the task only when that array exists. doRun converts and stores the records in the
 * background, then on the main thread removes the locations branch from the options and calls
 * done(). Records are written in one transaction, so either all of them are stored or none.
 */
package yo.host.migration;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

import app.db.DatabaseHolder;
import app.db.LocationQueries;
import app.db.LocationRecord;

import com.squareup.sqldelight.TransactionWithoutReturn;

import lib.android.json.JsonUtil;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.file.BackgroundTask;

import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationIdUtils;
import yo.lib.mp.model.location.LocationManager;

public final class LocationsMigrationTask extends BackgroundTask<Object> {
    private final LocationManager locationRepository;

    public LocationsMigrationTask(LocationManager locationRepository) {
        super();
        this.locationRepository = locationRepository;
    }

    @Override
    protected boolean doNeed() {
        // The path names the location array inside the locations object.
        return JsonUtil.getArrayOrNull(Options.getRead().getJson(), "locations/location") != null;
    }

    @Override
    protected void doRun() {
        migrateLocations();
        PlatformKt.getPlatformFactoryAlt().runOnMainThread(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Options write = Options.getWrite();
                write.enableModifications();
                JsonUtil.remove(write.getJson(), "locations");
                write.invalidate();
                write.disableModifications();
                // done() follows the removal of the locations branch, so doNeed is false on any
                // later run.
                done();
                return Unit.INSTANCE;
            }
        });
    }

    private final void migrateLocations() {
        try {
            JSONArray locationArray = JsonUtil.getArrayOrNull(Options.getRead().getJson(), "locations/location");
            if (locationArray == null) {
                // Covers the case where the array is gone by the time doRun reads it.
                throw new IllegalStateException("Required value was null.");
            }
            List<LocationRecord> tmpList = new ArrayList<>();
            int length = locationArray.length();
            // Walks the indices 0 to length - 1; with a length of 3 it reads 0, 1 and 2 and then
            // stops.
            if (length > 0) {
                int i = 0;
                while (true) {
                    int i2 = i + 1;
                    JSONObject jsonObject = locationArray.getJSONObject(i);
                    String nullableId = LocationIdUtils.normalizeNullableId(JsonUtil.getString(JsonUtil.getObject(jsonObject, "server", false), "id"));
                    // Entries whose server id normalizes to null are dropped; each remaining entry
                    // keeps its whole JSON as stored text.
                    if (nullableId != null) {
                        String jsonString = JsonUtil.toJsonString(jsonObject);
                        tmpList.add(new LocationRecord(nullableId, jsonString));
                    }
                    if (i2 >= length) {
                        break;
                    }
                    i = i2;
                }
            }

            LocationQueries tmp = DatabaseHolder.INSTANCE.getDatabase().getLocationQueries();
            // The list is fully built before the transaction, so a JSON error aborts before any
            // write.
            tmp.transaction(false, new Function1<TransactionWithoutReturn, Unit>() {
                @Override
                public Unit invoke(TransactionWithoutReturn transaction) {
                    for (LocationRecord entry : tmpList) {
                        tmp.put(entry.getId(), entry.getJson());
                    }
                    return Unit.INSTANCE;
                }
            });
        } catch (Throwable t) {
            // Any failure leaves doRun before the main-thread step, so the options keep their
            // legacy locations.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
