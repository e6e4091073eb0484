package yo.notification;

import yo.host.TestYoWindowApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.notification.NotificationTestSupport.idle;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.landscape.region.LandscapeUrls;
import appserver.AppServerRule;
import yo.host.Host;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.lib.mp.model.location.GeoLocation;
import yo.lib.mp.model.location.LocationInfo3;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager;

/**
 * The new-landscapes notification: when the home location's info comes from the server, the
 * landscapes near home the user hasn't been told of are posted once (id 31, channel "landscapes")
 * with the first one's thumbnail, and are then marked as told.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeNotificationTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
    }

    /** The home location's info downloaded again, as the app refreshes it. */
    private static void refresh(String locationId) throws InterruptedException {
        GeoLocation request = new GeoLocation(locationId);
        request.label = "test";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request);
        task.start();
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("the location info download did not finish", task.isSuccess());
    }

    @Test
    public void newLandscapeNearHomeIsPostedOnce() throws Exception {
        // Home is a place the server knows landscapes near (a cell id of the server stand-in).
        String homeId = "gn:15179929";
        refresh(homeId);
        LocationManager locations = Host.getInstance().getModel().getLocationManager();
        locations.setFixedHomeId(homeId);
        locations.setGeoLocationEnabled(false);
        locations.apply();
        idle();
        assertEquals(homeId, locations.resolveId(LocationManager.HOME));
        LocationInfo3.Landscape2[] near = LocationInfoCollection.requireInfo(homeId).getServerInfo().getLandscapes();
        assertTrue("the server gave no landscapes near home", near != null && near.length > 0);
        // A landscape the app knows of but hasn't told the user about yet.
        LandscapeInfo landscape = new LandscapeInfo(LandscapeUrls.getLandscapeWebUrl(near[0].getShortId()));
        landscape.setNotified(false);
        LandscapeInfoCollection.put(landscape);

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        refresh(homeId);
        // The thumbnail comes through Picasso's threads, whose delayed messages wait for the clock.
        Notification posted = null;
        for (int i = 0; i < 500 && posted == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            posted = shadowOf(notifications).getNotification(31);
        }
        assertNotNull("no new-landscapes notification", posted);
        assertEquals("landscapes", posted.getChannelId());
        assertEquals("New landscapes added", posted.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        assertNotNull(posted.extras.get(NotificationCompat.EXTRA_PICTURE));
        assertTrue(landscape.isNotified());

        // The next refresh has nothing new to tell.
        notifications.cancelAll();
        refresh(homeId);
        idle();
        assertNull(shadowOf(notifications).getNotification(31));
    }
}
