/*
 * Drives the afternoon temperature-leap check from start to finish and also checks the leap
 * arithmetic directly. The first test fixes the home, lowers the remote-config threshold to 1, and
 * puts the clock at 14:00 local with the last check a day earlier. It then fires the check alarm,
 * confirms that the work is queued, and runs both workers directly. Finally it inspects
 * notification 33 and the rewritten last-check pref. The second test calls exceedsThreshold with
 * plain numbers.
 */
package yo.notification;

import yo.host.TestYoWindowApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.notification.NotificationTestSupport.idle;
import static yo.host.ui.location.LocationScreens.startWorker;
import static yo.notification.NotificationTestSupport.setHomeTime;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServerRule;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.TimeLocale;
import yo.host.Host;
import yo.host.prefs.HostPrefs;
import yo.lib.mp.model.location.LocationManager;
import yo.notification.temperatureleap.CheckAlarmReceiver;
import yo.notification.temperatureleap.NotificationWorker;
import yo.notification.temperatureleap.TemperatureLeapController;
import yo.notification.temperatureleap.WeatherUpdateWorker;

/**
 * The temperature-leap alert: the afternoon check alarm queues "temperature_change_check"; the
 * work loads the home forecast and posts "Sudden warming/cooling" (id 33) for tomorrow's biggest
 * change against today at the same hour.
 */
@RunWith(RobolectricTestRunner.class)
public class TemperatureLeapTest {
    /**
     * One day in milliseconds: 86 400 000.
     */
    private static final long DAY = 24 * 3600000L;
    @Rule
    public final AppServerRule server = new AppServerRule();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Clock.setTime(0);
    }

    @Test
    public void afternoonCheckPostsTheLeap() throws Exception {
        // The user has set the home location (the alert is only for a fixed home).
        LocationManager locations = Host.getInstance().getModel().getLocationManager();
        // Fixes home at whatever id "#home" resolves to right now, so the location does not
        // change, only its fixed status.
        locations.setFixedHomeId(locations.resolveId(LocationManager.HOME));
        // The server's threshold of 1 degree (the stand-in's weather changes little from day to day).
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Supplies "1" as the server value of the threshold; fetch(0) and activate then make it
        // the active value read by the controller.
        config.setServerValuesForTest(Collections.singletonMap("temperature_leap_threshold", "1"));
        config.fetch(0);
        config.activate();
        // 14:00 local at home, in the afternoon when this check runs; the returned GMT ms gives
        // the base for the previous check.
        long now = setHomeTime(server.stub, 14);
        HostPrefs.setLong("lastTemperatureLeapCheckGmt", now - DAY);
        // Only the receiver is sent; idle() then lets it run on the main looper and queue the
        // unique work.
        app.sendBroadcast(new Intent(app, CheckAlarmReceiver.class));
        idle();
        // Any state that is not finished (enqueued, blocked or running) counts as queued; finished
        // ones are ignored.
        boolean queued = false;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("temperature_change_check").get()) {
            queued |= !info.getState().isFinished();
        }
        assertTrue("the check work was not queued", queued);

        // The workers run directly in queue order, weather first and then the notification, rather
        // than waiting for WorkManager to schedule them.
        assertEquals(ListenableWorker.Result.success(), startWorker(WeatherUpdateWorker.class.getName(), Data.EMPTY).get());
        assertEquals(ListenableWorker.Result.success(), startWorker(NotificationWorker.class.getName(), Data.EMPTY).get());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification leap = shadowOf(notifications).getNotification(33);
        assertNotNull("no leap notification", leap);
        assertEquals("temperature_notification", leap.getChannelId());
        // Anything may precede the wording, but the title must end in one of the two words.
        assertTrue(leap.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString().matches(".*Sudden (warming|cooling)"));
        // Tomorrow's time on the app's clock (12-hour with AM/PM where the locale has it).
        String text = leap.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString();
        // Matches, for example, "Tomorrow 2:00 PM: …" on a 12-hour locale and "Tomorrow 14:00: …"
        // otherwise; the text must start with "Tomorrow".
        assertTrue(text, text.matches("Tomorrow \\d{1,2}:\\d\\d" + (TimeLocale.getCurrent().is12Hour() ? " [AP]M" : "") + ": .*"));
        // The day counts as checked.
        assertEquals(System.currentTimeMillis(), HostPrefs.getLong("lastTemperatureLeapCheckGmt", 0L), 60000L);
    }

    @Test
    public void leapIsMeasuredInWholeDegrees() {
        // 20.4 and 22.6 round to 20 and 23: a leap of 3.
        assertTrue(TemperatureLeapController.Companion.exceedsThreshold(20.4f, 22.6f, 3));
        // 20.6 and 22.4 round to 21 and 22, a leap of 1, even though the raw gap is 1.8.
        assertFalse(TemperatureLeapController.Companion.exceedsThreshold(20.6f, 22.4f, 3));
        // 5 and -1 differ by 6 with the threshold at 6: a drop counts like a rise, and a gap equal
        // to the threshold passes.
        assertTrue(TemperatureLeapController.Companion.exceedsThreshold(5f, -1f, 6));
    }
}
