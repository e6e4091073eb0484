package yo.lib.mp.model.location;

import static org.junit.Assert.assertEquals;
import static yo.host.ui.location.LocationScreens.idleUntil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServerRule;
import yo.host.Host;
import yo.host.TestYoWindowApplication;

/**
 * A location info request with no id and no coordinates, as the app's start makes for a location it
 * can't resolve yet (home before any fix), is answered with the device's ip location, as the ip
 * detection's own request is.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationInfoDownloadTaskTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void requestWithNeitherIdNorCoordinatesFindsTheIpLocation() throws Exception {
        TestYoWindowApplication.loadHost();
        LocationInfoDownloadTask ip = Host.getInstance().getModel().getLocationManager().startIpDetection();
        idleUntil(ip::isFinished);
        LocationInfoDownloadTask download = new LocationInfoDownloadTask(new GeoLocation((String) null));
        download.start();
        idleUntil(download::isFinished);
        assertEquals(ip.getLocationInfo().getId(), download.getLocationInfo().getId());
    }
}
