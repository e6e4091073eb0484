/*
 * Runs LocationsMigrationTask directly, and checks the migration of location properties that
 * happens during the host's load. setUp gives AppContext the Robolectric application and calls
 * AndroidApp.init only when getInstance returns null. The first test writes legacy JSON into the
 * options, runs the task while idling the main looper, then checks the location table and the
 * options. The second test stores an options row in the database before loading the host, so that
 * the load finds the legacy values.
 */
package yo.host.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.DatabaseHolder;
import app.db.LocationRecord;
import lib.android.AndroidApp;
import rs.lib.mp.AppContext;
import yo.host.Host;
import yo.host.TestYoWindowApplication;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationManager;

/**
 * Data migration: the legacy locations kept in the options move into the location table, keyed by
 * their normalized server id, and the options lose them; at the host's load the legacy location
 * properties (favorite locations) become the location manager's.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsMigrationTaskTest {
    @Before
    public void setUp() {
        AppContext.Companion.setContext(RuntimeEnvironment.getApplication());
        if (AndroidApp.getInstance() == null) {
            AndroidApp.init(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void legacyLocationsMoveIntoTheTable() throws Exception {
        Options options = Options.getWrite();
        // One legacy entry has a server id and one has an empty server object.
        options.getJson().put("locations", new JSONObject("{\"location\":["
                + "{\"server\":{\"id\":\"2643743\"},\"name\":\"London\"},"
                + "{\"server\":{},\"name\":\"no id\"}]}"));
        LocationsMigrationTask task = new LocationsMigrationTask(null);
        // getNeed is true because the options now hold a "locations" key.
        assertTrue(task.getNeed());

        task.start();
        // Polls up to 500 times with 10 ms sleeps (about five seconds), idling the main looper
        // each time so that work posted to it runs.
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(task.isFinished());
        List<LocationRecord> rows = DatabaseHolder.INSTANCE.getDatabase().getLocationQueries().selectAll().executeAsList();
        // Only London yields a row; the entry whose server object has no id is not stored.
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getJson().contains("London"));
        assertFalse(Options.getRead().getJson().has("locations"));
        // With "locations" gone from the options, a new task finds nothing to migrate.
        assertFalse(new LocationsMigrationTask(null).getNeed());
    }

    @Test
    public void legacyLocationPropertiesApplyAtLoad() throws Exception {
        // Writes the legacy options straight into the JSON map under "options" before the load.
        // The fixed home is given in the normalized "gn:" form of London's server id.
        DatabaseHolder.INSTANCE.getDatabase().getJsonMapQueries().put("options",
                "{\"locations\":{\"location\":[{\"server\":{\"id\":\"2643743\",\"name\":\"London\",\"path\":\"2635167/6269131/2643743\","
                + "\"latitude\":\"51.5\",\"longitude\":\"-0.13\",\"e_time_zone\":\"00:00\"}}]},"
                + "\"favoriteLocations\":{\"fixedHomeId\":\"gn:2643743\",\"geoLocationEnabled\":false}}");
        TestYoWindowApplication.loadHost();

        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // The favoriteLocations values now live in the manager, and the key is removed from the
        // options.
        assertEquals("gn:2643743", manager.getFixedHomeId());
        assertFalse(manager.isGeoLocationEnabled());
        assertFalse(Options.getRead().getJson().has("favoriteLocations"));
    }
}
