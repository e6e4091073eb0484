/*
 * Follows the ongoing notification from the service start the host queues at load, through the
 * service posting a temperature, to a unit change made on the settings page. The test first finds
 * the host's start intent for OngoingNotificationService among all started services and checks
 * that the manifest declares the service. It then drives the service with that intent. Next it
 * polls the main looper until the title holds a digit, flips the unit system through the settings
 * fragment's preference, and polls until the title ends in the new unit's symbol. Destroying the
 * service must remove the notification.
 */
package yo.notification;

import yo.host.TestYoWindowApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import appserver.AppServerRule;
import rs.lib.mp.units.UnitManager;
import yo.app.R;
import yo.host.service.OngoingNotificationService;
import yo.host.ui.options.SettingsActivity;

/**
 * The ongoing temperature notification: the host starts its foreground service at load; the
 * service keeps notification 31 in the status bar with the home temperature and city, in the unit
 * system picked in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
    }

    /**
     * Reads the title of the service's notification; it throws if that notification is not posted,
     * so callers use it only after one has appeared.
     */
    private static String title(NotificationManager notifications) {
        return shadowOf(notifications).getNotification(OngoingNotificationService.NOTIFICATION_ID).extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString();
    }

    @Test
    public void hostStartsTheServiceThatShowsTheHomeTemperature() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Drains the queue of started services until it reaches the service's intent or runs out
        // (null); intents for other services the host started are skipped.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !new ComponentName(app, OngoingNotificationService.class).equals(started.getComponent()));
        assertNotNull("the ongoing notification service was not started", started);
        // resolveService returns null when no manifest entry matches the intent.
        assertNotNull("the service is not in the manifest", app.getPackageManager().resolveService(started, 0));

        // Uses the same intent the host sent, calls onCreate and then onStartCommand with flags 0
        // and start id 1.
        ServiceController<OngoingNotificationService> service = Robolectric.buildService(OngoingNotificationService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 500 times, idling the main looper and sleeping 20 ms each time; a title with
        // no digit yet means the temperature has not arrived.
        for (int i = 0; i < 500; i++) {
            Notification n = shadowOf(notifications).getNotification(OngoingNotificationService.NOTIFICATION_ID);
            if (n != null && n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString().matches(".*\\d.*")) {
                break;
            }
            NotificationTestSupport.idle();
            Thread.sleep(20);
        }
        Notification n = shadowOf(notifications).getNotification(OngoingNotificationService.NOTIFICATION_ID);
        assertNotNull(n);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString(), n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString().matches(".*\\d.*"));
        assertTrue(n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).length() > 0);

        // Another unit system picked on the settings page shows the temperature in its unit.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Waits for the host again after the activity setup, before the fragment's listener is
        // used.
        TestYoWindowApplication.awaitHostLoad();
        ((SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .findPreference("units").callChangeListener("us".equals(UnitManager.getCurrentSystem().getId()) ? "metric" : "us");
        // Read after the change, so the symbol belongs to the newly picked system.
        String symbol = UnitManager.getSymbol(UnitManager.getCurrentSystem().getUnit("temperature"));
        for (int i = 0; i < 500 && !title(notifications).endsWith(symbol); i++) {
            NotificationTestSupport.idle();
            Thread.sleep(20);
        }
        assertTrue(title(notifications), title(notifications).endsWith(symbol));
        service.destroy();
        // Destroying the service must take notification 31 down with it.
        assertEquals(null, shadowOf(notifications).getNotification(OngoingNotificationService.NOTIFICATION_ID));
    }
}
