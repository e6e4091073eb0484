package yo.host.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.preference.SwitchPreferenceCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.weather.WeatherManager;
import appserver.AppServerRule;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.widget.WidgetHost;
import yo.widget.WidgetTestSupport;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.lib.mp.model.location.GeoLocation;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager;
import yo.host.TestYoWindowApplication;
import yo.host.ui.location.LocationScreens;

/**
 * Periodic weather downloads: once the host has started, the temperature notification (on by
 * default) has the home location's current weather and forecast downloaded periodically; the
 * queued work, run as WorkManager runs it, stores fresh weather from the server. Turning the
 * notification off cancels them; a running live wallpaper has the current weather downloaded for
 * it until it stops; a forecast widget for home schedules them again for the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherDownloadControllerTest {
    @Rule
    public final AppServerRule server = new AppServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
    }

    private WorkSpec queued(String locationId, String requestId) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(
                WeatherDownloadWorker.WorkScheduler.buildWorkName(locationId, requestId)).get();
        for (WorkInfo info : infos) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                // The work database is not read on the main thread.
                return Executors.newSingleThreadExecutor().submit(() ->
                        WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).get();
            }
        }
        return null;
    }

    @Test
    public void homeDownloadsFollowTheNotificationWallpaperAndWidgets() throws Exception {
        String home = Host.getInstance().getModel().getLocationManager().getHomeId();
        WorkSpec current = queued(home, "current");
        WorkSpec forecast = queued(home, "forecast");
        assertEquals("notification", current.input.getString("clientItem"));
        assertEquals("notification", forecast.input.getString("clientItem"));

        ListenableFuture<ListenableWorker.Result> future = LocationScreens.startWorker(current.workerClassName, current.input);
        assertEquals(ListenableWorker.Result.success(), future.get());
        String resolved = Host.getInstance().getModel().getLocationManager().resolveId(home);
        String provider = Host.getInstance().getModel().getLocationManager().resolveProviderId(resolved, "current");
        assertTrue(WeatherManager.hasFreshRecord(resolved, "current", provider));

        // The notification settings screen turns the temperature notification off.
        ActivityController<NotificationSettingsActivity> settings = Robolectric.buildActivity(NotificationSettingsActivity.class).setup();
        NotificationSettingsActivity.SettingsFragment fragment = (NotificationSettingsActivity.SettingsFragment)
                settings.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        SwitchPreferenceCompat enabled = fragment.findPreference("enabled");
        assertTrue(enabled.callChangeListener(false));
        TestYoWindowApplication.awaitHostLoad();
        assertEquals(null, queued(home, "current"));
        assertEquals(null, queued(home, "forecast"));

        // A live wallpaper engine counts itself in while it runs (Host.beginBusy / endBusy).
        Host.getInstance().beginBusy();
        TestYoWindowApplication.awaitHostLoad();
        assertEquals("wallpaper", queued(home, "current").input.getString("clientItem"));
        Host.getInstance().endBusy(false);
        TestYoWindowApplication.awaitHostLoad();
        assertEquals(null, queued(home, "current"));

        // The launcher places a forecast widget for home; its configuration screen registers it.
        int id = WidgetTestSupport.place(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        Host.getInstance().getWidgetController().registerWidget(WidgetHost.TYPE_FORECAST, id, "#home", true);
        assertEquals("widget", queued(resolved, "current").input.getString("clientItem"));
        assertEquals("widget", queued(resolved, "forecast").input.getString("clientItem"));
        assertTrue(((TextView) WidgetTestSupport.widgets().getViewFor(id).findViewById(R.id.location_name)).getText().length() > 0);

        // Another location made home: the home widget's downloads follow it.
        LocationInfoDownloadTask other = new LocationInfoDownloadTask(new GeoLocation("gn:3000002"));
        other.start();
        LocationScreens.idleUntil(other::isFinished);
        LocationManager locations = Host.getInstance().getModel().getLocationManager();
        locations.setFixedHomeId(other.getLocationInfo().getId());
        locations.setGeoLocationEnabled(false);
        locations.apply();
        TestYoWindowApplication.awaitHostLoad();
        assertEquals("widget", queued(other.getLocationInfo().getId(), "current").input.getString("clientItem"));
        assertEquals(null, queued(resolved, "current"));
    }
}
