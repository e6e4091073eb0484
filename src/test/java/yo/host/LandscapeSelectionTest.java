package yo.host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;

/**
 * The landscape the main screen and the wallpaper load for a location the user chose none for:
 * the location's own landscape from the server (an airport gets the Airport landscape).
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeSelectionTest {
    @Test
    public void locationWithoutAPickShowsItsServerLandscape() throws Exception {
        TestYoWindowApplication.loadHost();
        LocationInfoCollection.INSTANCE.add2(LocationInfo.Companion.fromJson("{\"server\":{\"id\":\"gn:9000001\","
                + "\"name\":\"Airport\",\"path\":\"1/2/9000001\",\"latitude\":\"51.75\",\"longitude\":\"-1.32\","
                + "\"feature_code\":\"AIRP\"}}"));
        DataStore store = Host.getInstance().getDataStore();
        assertEquals("com.yowindow.airport", store.resolveLandscapeId(store.getLandscapeSelection("gn:9000001")));
    }
}
