/*
 * Runs the shared morning rain check against a forecast with no precipitation and checks both
 * outcomes: reminder 32 is never posted, and the last-check pref is rewritten. It reuses the
 * helpers in RainReminderTest. checkAt sets the home time and the previous check and fires the
 * alarm, and runQueuedWork runs the two workers. tearDown clears the precipitation override and
 * sets the clock back to 0.
 */
package yo.notification;

import yo.host.TestYoWindowApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServerRule;
import rs.lib.mp.time.Clock;
import yo.host.prefs.HostPrefs;

/**
 * The morning rain check on a dry day (its own process: WorkManager and the weather already
 * loaded outlive a test method): nothing is posted, and the day counts as checked.
 */
@RunWith(RobolectricTestRunner.class)
public class DryMorningTest {
    @Rule
    public final AppServerRule server = new AppServerRule();
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Clears the precipitation setting made by the test, so the stub does not carry it into
        // anything that runs later.
        server.stub.setPrecipitation(null);
        Clock.setTime(0);
    }

    @Test
    public void dryForecastPostsNothingButCountsAsChecked() throws Exception {
        server.stub.setPrecipitation("no");
        // 8:00 local falls inside the check window of 6:00 to 12:00, and checkAt leaves the last
        // check a full day earlier, so the alarm queues the work.
        RainReminderTest.checkAt(server.stub, app, 8);
        RainReminderTest.runQueuedWork(app);

        assertNull(shadowOf(notifications).getNotification(32));
        // Compared with the wall time, not the app's Clock, with 60 000 ms of slack; checkAt had
        // left it a day back, so passing means the worker wrote it.
        assertEquals(System.currentTimeMillis(), HostPrefs.getLong("last_rain_check_gmt", 0L), 60000L);
    }
}
