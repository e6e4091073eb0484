package yo.host.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.location.LocationScreens.idleUntil;
import static yo.host.ui.location.LocationScreens.runWorker;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.CompoundButton;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import app.core.lib.model.weather.WeatherTask;
import app.location.PureAndroidLocationMonitor;
import app.weather.WeatherManager;
import app.weather.WeatherRequest;
import appserver.AppServerRule;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.task.TaskEvent;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.work.DownloadGeoLocationInfoWorker;
import yo.host.work.DownloadLocationInfoWorker;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationRequestTask;
import yo.host.TestYoWindowApplication;

/**
 * Device location: without Google Play services the app watches Android's LocationManager
 * (PureAndroidLocationMonitor). Turning "use current location" on for the home asks it for a fix;
 * the fix goes to the location-info worker, which finds the place at the location server and
 * makes it the home location. Without the location permission a request fails. The location-info workers as WorkManager builds
 * them: one for an id; the one for coordinates fails (to be retried) when the server is down.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLocationTest {
    @Rule
    public final AppServerRule server = new AppServerRule();
    private LocationManager manager;
    private ShadowLocationManager androidLocation;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
        manager = Host.getInstance().getModel().getLocationManager();
        // The monitor outlives the previous test's app, which may have left it watching.
        manager.getMonitor().setWatching(false);
        // The monitor watches the LocationManager of the context it was made with.
        Context context = ((PureAndroidLocationMonitor) manager.getMonitor()).getContext();
        app = (Application) context.getApplicationContext();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        androidLocation = shadowOf((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        androidLocation.setLocationEnabled(true);
        androidLocation.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
    }

    static Location fix(double lat, float accuracy, long time) {
        Location location = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(2.35);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    /** JobScheduler's and WorkManager's part: the enqueued worker built from the stored request and run. */
    static ListenableWorker.Result runEnqueuedWork(String uniqueName) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        WorkInfo info = workManager.getWorkInfosForUniqueWork(uniqueName).get().get(0);
        ExecutorService io = Executors.newSingleThreadExecutor();
        WorkSpec spec = io.submit(() -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).get();
        io.shutdown();
        return runWorker(spec.workerClassName, spec.input);
    }

    @Test
    public void deviceFixBecomesTheHomeLocation() throws Exception {
        assertTrue(manager.getMonitor() instanceof PureAndroidLocationMonitor);
        long time = System.currentTimeMillis();
        fixBecomesTheHomeLocation(app, () -> androidLocation.simulateLocation(fix(48.85, 40f, time)));

        // The device moves to another city: its fix, once the first work is done, becomes home.
        DownloadGeoLocationInfoWorker.Companion.cancel();
        Location lyon = fix(45.76, 40f, time + 600000);
        lyon.setLongitude(4.84);
        lyon.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(10));
        androidLocation.simulateLocation(lyon);
        idleUntil(DownloadGeoLocationInfoWorker.Companion::isScheduled);
        assertEquals(ListenableWorker.Result.success(), runEnqueuedWork("download-geo-location-info"));
        assertEquals(45.76, LocationInfoCollection.get(manager.getHomeLocationId()).getGeoPoint().getLatitude(), 0.1);
    }

    /** Turns "use current location" on for the home, delivers a fix and runs the work it enqueued. */
    static void fixBecomesTheHomeLocation(Application app, Runnable deliverFix) throws Exception {
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        manager.setFixedHomeId(LocationManager.DEFAULT_HOME_ID);
        manager.setGeoLocationEnabled(false);
        manager.apply();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity.class);
        intent.putExtra(LocationPropertiesActivity.EXTRA_LOCATION_ID, LocationManager.DEFAULT_HOME_ID);
        intent.putExtra(LocationPropertiesActivity.EXTRA_IS_HOME, true);
        LocationPropertiesActivity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
        idleUntil(() -> activity.findViewById(R.id.use_current) != null);
        ((CompoundButton) activity.findViewById(R.id.use_current)).setChecked(true);
        assertTrue(manager.isGeoLocationEnabled());

        deliverFix.run();
        idleUntil(() -> manager.getMonitor().getCurrentLocation() != null);
        // The fix went to the location-info worker: WorkManager handed it to JobScheduler.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        idleUntil(() -> !jobs.getAllPendingJobs().isEmpty());
        assertFalse(jobs.getAllPendingJobs().isEmpty());
        List<WeatherRequest> loads = new ArrayList<>();
        WeatherManager.getInstance().onTaskLaunch.add((LibEventListener<TaskEvent>) e -> loads.add(((WeatherTask) e.getTask()).getRequest()));
        assertEquals(ListenableWorker.Result.success(), runEnqueuedWork("download-geo-location-info"));

        String homeId = manager.getHomeLocationId();
        // The new home's weather is already loading (the home's followers started it): the worker adds no second load.
        assertTrue(loads.stream().anyMatch(r -> r.getLocationId().equals(homeId) && r.getRequestId().equals("current")));
        assertEquals(0, loads.stream().filter(r -> "geoJob_s".equals(r.clientItem)).count());
        assertNotNull(manager.getGeoInfo().getLocationId());
        assertFalse(homeId.equals(LocationManager.DEFAULT_HOME_ID));
        LocationInfo home = LocationInfoCollection.get(homeId);
        assertEquals(48.85, home.getGeoPoint().getLatitude(), 0.1);
        assertEquals(2.35, home.getGeoPoint().getLongitude(), 0.1);
    }

    @Test
    public void withoutLocationPermissionTheRequestFails() throws Exception {
        // The main screen watches while "use current location" is on; without the permission that start fails.
        manager.getMonitor().setWatching(true);
        LocationRequestTask task = new LocationRequestTask(manager.getMonitor());
        task.start();
        idleUntil(task::isFinished);
        assertFalse(task.isSuccess());
        assertEquals("Permission required", task.getError().getInternalMessage());

        // Once the permission is granted, the next request starts the device's updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new LocationRequestTask(manager.getMonitor()).start();
        assertFalse(androidLocation.getLocationRequests(android.location.LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void locationInfoWorkerForAnIdDownloadsIt() throws Exception {
        Data input = new Data.Builder().putString("resolvedId", "gn:3100001").putString("clientItem", "test").build();
        assertEquals(ListenableWorker.Result.success(), runWorker(DownloadLocationInfoWorker.class.getName(), input));
        assertNotNull(LocationInfoCollection.findInfo("gn:3100001"));
    }

    @Test
    public void unreachableServerFailsTheGeoWork() throws Exception {
        server.stub.stop();
        Data input = new Data.Builder().putDouble("latitude", 45.76).putDouble("longitude", 4.84)
                .putDouble("accuracy", 30).putString("clientItem", "test").build();
        assertEquals(ListenableWorker.Result.failure(), runWorker(DownloadGeoLocationInfoWorker.class.getName(), input));
    }
}
