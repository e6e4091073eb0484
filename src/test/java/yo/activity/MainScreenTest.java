package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServerRule;
import yo.app.App;
import yo.app.R;
import yo.host.Host;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationManager;
import yo.host.TestYoWindowApplication;

/**
 * The main screen with the GL thread played: it shows the home location (a fresh install's home is
 * the built-in Oxford location), its landscape, its current weather and its forecast from the app
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void freshInstallShowsTheHomeLandscapeWithItsWeather() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The host loads on worker threads; their results come back through the main looper.
        TestYoWindowApplication.awaitHostLoad();
        assertTrue(Host.getInstance().getLoadTask().isSuccess());
        Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.dock);
        assertTrue(fragment instanceof MainFragment);
        MainFragment main = (MainFragment) fragment;

        GlThreadPlayer gl = new GlThreadPlayer(controller.get().getWindow().getDecorView());
        App app = main.getApp();
        assertTrue("the main screen got ready", gl.drawUntil(600, main::isAppReady));
        String[] landscapeId = new String[1];
        gl.run(() -> landscapeId[0] = app.getView().screen.getLandscape().getInfo().getId());
        assertNotNull(landscapeId[0]);

        Location2 location = app.getModel().getLocation();
        assertTrue("weather loaded", gl.drawUntil(300,
                () -> location.weather.current.isLoaded() && location.weather.forecast.isLoaded()));
        String homeId = Host.getInstance().getModel().getLocationManager().getHomeId();
        assertEquals(LocationManager.DEFAULT_HOME_ID, homeId);
        assertEquals(homeId, location.getResolvedId());
    }
}
