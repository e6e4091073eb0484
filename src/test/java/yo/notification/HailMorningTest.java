/*
 * Runs the shared morning rain check from RainReminderTest with "hail" as the precipitation. It
 * expects reminder 32 to be posted with a title that starts "Hail expected". The host is loaded
 * inside the test itself, since there is no setUp. tearDown clears the precipitation and sets the
 * clock back to 0 once the test is done.
 */
package yo.notification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServerRule;
import rs.lib.mp.time.Clock;
import yo.host.TestYoWindowApplication;

/**
 * The morning rain check on a day with hail, now and in the forecast (its own process, as
 * DryMorningTest): hail counts as rain and the reminder names it.
 */
@RunWith(RobolectricTestRunner.class)
public class HailMorningTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @After
    public void tearDown() {
        server.stub.setPrecipitation(null);
        Clock.setTime(0);
    }

    @Test
    public void hailPostsTheReminder() throws Exception {
        TestYoWindowApplication.loadHost();
        Application app = RuntimeEnvironment.getApplication();
        // Set before checkAt, because the weather worker reads the forecast from the stub when
        // runQueuedWork starts it.
        server.stub.setPrecipitation("hail");
        RainReminderTest.checkAt(server.stub, app, 8);
        RainReminderTest.runQueuedWork(app);

        // Notification 32 is the id the rain reminder is posted under, the same id DryMorningTest
        // expects to stay empty.
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(32);
        assertNotNull("no hail reminder", reminder);
        String title = reminder.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString();
        // The title is passed as the failure message, so a wrong wording shows up in the report.
        assertTrue(title, title.startsWith("Hail expected"));
    }
}
