package yo.notification;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import appserver.AppServerStub;
import rs.lib.mp.time.Clock;
import yo.host.Host;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.host.TestYoWindowApplication;

/**
 * What the notification tests share: the host loaded with the server stand-in and the clock set to
 * a local hour at home.
 */
final class NotificationTestSupport {
    private NotificationTestSupport() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fixes the app's and the server's clock at the hour of today, local time at home; GMT ms. */
    static long setHomeTime(AppServerStub server, float hour) {
        String homeId = Host.getInstance().getModel().getLocationManager().resolveId("#home");
        float offset = LocationInfoCollection.requireInfo(homeId).getTimeOffset();
        long gmt = Clock.localToGmt(Clock.atHour(Clock.localNow(offset), hour), offset);
        Clock.setTime(gmt);
        server.setFixedTime(gmt);
        return gmt;
    }
}
