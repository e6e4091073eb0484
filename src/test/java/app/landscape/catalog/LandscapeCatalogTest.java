package app.landscape.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.lib.mp.gl.landscape.model.WaterManifest;
import rs.lib.mp.json.JsonUtils;

/**
 * The built-in landscapes: registerAll puts each catalog entry into the landscape collection with
 * its manifest and local path, and each entry's builder makes that landscape's class.
 * (Needs JsonUtils.parse to read the catalog's lenient JSON: unquoted keys, multi-line strings.)
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeCatalogTest {
    private static final String[][] BUILT_IN = {
            {"com.yowindow.village", "Village", "app.landscape.ambient.HorseLandscape"},
            {"com.yowindow.town", "Town", "app.town.scene.TownLandscape"},
            {"com.yowindow.americana", "Americana", "app.landscape.americana.TownLandscape"},
            {"com.yowindow.station", "Station", "app.landscape.station.TownLandscape"},
            {"com.yowindow.valley", "Valley", "app.landscape.buildings.WinterLandscape"},
            {"com.yowindow.seaside", "Seaside", "app.landscape.seaside.SeasideLandscape"},
            {"com.yowindow.airport", "Airport", "app.landscape.airport.AirportLandscape"},
            {"com.yowindow.oriental", "Pagoda", "app.landscape.pagoda.WinterLandscape"},
            {"com.yowindow.ocean", "Ocean", "app.landscape.ocean.OceanLandscape"},
            {"com.yowindow.sky", "Sky", "yo.lib.gl.stage.landscape.SkyLandscape"},
    };

    @Test
    public void registerAllPutsEveryBuiltInLandscape() {
        LandscapeCatalog.INSTANCE.registerAll();

        for (String[] entry : BUILT_IN) {
            LandscapeInfo info = LandscapeInfoCollection.get(entry[0]);
            assertNotNull(entry[0], info);
            assertEquals(entry[1], info.getManifest().getName());
            // The company prefix is cut for the path only.
            assertEquals("landscape/" + LandscapeCatalog.stripCompanyPrefix(entry[0]), info.getLocalPath());
            assertEquals(entry[2], info.getLandscapeBuilder().invoke().getClass().getName());
        }
        assertEquals(7, LandscapeInfoCollection.get("com.yowindow.station").getTrialDaysCounter());
        assertEquals(0, LandscapeInfoCollection.get("com.yowindow.town").getTrialDaysCounter());
    }

    @Test
    public void waterWithoutCameraValuesStillProjects() {
        // A water entry may leave out the camera altitude and field of view (writeJson omits them).
        WaterManifest water = new WaterManifest();
        water.readJson(JsonUtils.INSTANCE.parseJson("{\"type\": \"lake\", \"horizonLevel\": 200}"));
        water.computeProjection(300);
        assertFalse(Float.isNaN(water.getAngleX()) || Float.isNaN(water.getCamY()) || Float.isNaN(water.getUnitsToMeters()));
    }
}
