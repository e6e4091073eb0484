package yo.notification;

import yo.host.TestYoWindowApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.location.LocationScreens.runWorker;
import static yo.notification.NotificationTestSupport.idle;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;

import java.time.Duration;
import java.time.Instant;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServerRule;
import yo.host.Host;
import yo.host.work.DownloadLocationInfoWorker;
import yo.lib.mp.model.location.LocationManager;

/**
 * The new-landscapes notification: when the home location's info is downloaded again and the server
 * lists a landscape near home it did not list before, it is posted once (id 31, channel
 * "landscapes") with its thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeNotificationTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
    }

    /** The location's info downloaded by the app's background work, at the server's date. */
    private void download(String locationId, String date) throws Exception {
        server.stub.setFixedTime(Instant.parse(date).toEpochMilli());
        Data input = new Data.Builder().putString("resolvedId", locationId).putString("clientItem", "test").build();
        assertEquals(ListenableWorker.Result.success(), runWorker(DownloadLocationInfoWorker.class.getName(), input));
    }

    /** The thumbnail comes through Picasso's threads, whose delayed messages wait for the clock. */
    private static Notification awaitNotification(NotificationManager notifications, int tries) throws InterruptedException {
        Notification posted = null;
        for (int i = 0; i < tries && posted == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            posted = shadowOf(notifications).getNotification(31);
        }
        return posted;
    }

    @Test
    public void newLandscapeNearHomeIsPostedOnce() throws Exception {
        // Home is a place the server knows landscapes near (a cell id of the server stand-in).
        String homeId = "gn:15179929";
        download(homeId, "2026-12-03T12:00:00Z");
        LocationManager locations = Host.getInstance().getModel().getLocationManager();
        locations.setFixedHomeId(homeId);
        locations.setGeoLocationEnabled(false);
        locations.apply();
        idle();

        // A week later the showcase has grown and the server lists one more landscape near home.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        download(homeId, "2026-12-10T12:00:00Z");
        Notification posted = awaitNotification(notifications, 500);
        assertNotNull("no new-landscapes notification", posted);
        assertEquals("landscapes", posted.getChannelId());
        assertEquals("New landscapes added", posted.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        assertNotNull(posted.extras.get(NotificationCompat.EXTRA_PICTURE));

        // The next download has nothing new to tell.
        notifications.cancelAll();
        download(homeId, "2026-12-10T18:00:00Z");
        assertNull(awaitNotification(notifications, 50));
    }
}
