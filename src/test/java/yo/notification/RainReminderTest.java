package yo.notification;

import yo.host.TestYoWindowApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.notification.NotificationTestSupport.idle;
import static yo.host.ui.location.LocationScreens.startWorker;
import static yo.notification.NotificationTestSupport.setHomeTime;

import android.app.AlarmManager;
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

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import appserver.AppServerRule;
import appserver.AppServerStub;
import rs.lib.mp.time.Clock;
import yo.host.prefs.HostPrefs;
import yo.notification.rain.CancelNotificationReceiver;
import yo.notification.rain.CheckAlarmReceiver;
import yo.notification.rain.NotificationWorker;
import yo.notification.rain.WeatherUpdateWorker;

/**
 * The morning rain reminder: the daily check alarm queues the "rain_check" work; the work loads
 * the home forecast from the weather server and posts the reminder (id 32) when rain is coming;
 * the reminder is taken down at noon by its cancel alarm. No check runs in the silent hours
 * (before 6:00 and from 12:00 local time). A dry day: DryMorningTest.
 */
@RunWith(RobolectricTestRunner.class)
public class RainReminderTest {
    private static final long DAY = 24 * 3600000L;
    @Rule
    public final AppServerRule server = new AppServerRule();
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // WorkManager and its queue outlive a test method in this process.
        WorkManager.getInstance(app).cancelUniqueWork("rain_check").getResult().get();
        notifications.cancelAll();
    }

    @After
    public void tearDown() {
        server.stub.setPrecipitation(null);
        Clock.setTime(0);
    }

    /** The check alarm fires at the local hour, a day after the last check; then the queued work runs. */
    static void checkAt(AppServerStub server, Application app, float hour) throws Exception {
        long now = setHomeTime(server, hour);
        HostPrefs.putLong("last_rain_check_gmt", now - DAY);
        app.sendBroadcast(new Intent(app, CheckAlarmReceiver.class));
        idle();
    }

    static boolean rainCheckQueued(Application app) throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("rain_check").get();
        for (WorkInfo info : work) {
            if (!info.getState().isFinished()) {
                return true;
            }
        }
        return false;
    }

    static void runQueuedWork(Application app) throws Exception {
        assertTrue("the check work was not queued", rainCheckQueued(app));
        Data reason = new Data.Builder().putString("reason", "auto").build();
        assertEquals(ListenableWorker.Result.success(), startWorker(WeatherUpdateWorker.class.getName(), reason).get());
        assertEquals(ListenableWorker.Result.success(), startWorker(NotificationWorker.class.getName(), Data.EMPTY).get());
    }

    @Test
    public void rainInTheForecastPostsTheReminderUntilNoon() throws Exception {
        server.stub.setPrecipitation("rain");
        checkAt(server.stub, app, 8);
        runQueuedWork(app);

        Notification reminder = shadowOf(notifications).getNotification(32);
        assertNotNull("no rain reminder", reminder);
        assertEquals("warnings", reminder.getChannelId());
        assertTrue(reminder.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString().startsWith("Rain"));

        // The reminder's cancel alarm (set for local noon) takes it down.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm cancel = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ShadowPendingIntent operation = alarm.operation == null ? null : shadowOf(alarm.operation);
            if (operation != null && operation.getSavedIntent().getComponent() != null
                && CancelNotificationReceiver.class.getName().equals(operation.getSavedIntent().getComponent().getClassName())) {
                cancel = alarm;
            }
        }
        assertNotNull("no cancel alarm", cancel);
        assertEquals(setHomeTime(server.stub, 12), cancel.getTriggerAtMs());
        alarms.fireAlarm(cancel);
        idle();
        assertNull(shadowOf(notifications).getNotification(32));
    }

    @Test
    public void noCheckInTheSilentHours() throws Exception {
        server.stub.setPrecipitation("rain");
        checkAt(server.stub, app, 13);
        assertFalse(rainCheckQueued(app));
        // Work queued earlier that runs in the silent hours is dropped without a weather request.
        Data reason = new Data.Builder().putString("reason", "auto").build();
        assertTrue(startWorker(WeatherUpdateWorker.class.getName(), reason).isCancelled());
        assertNull(shadowOf(notifications).getNotification(32));
    }
}
