/*
 * Robolectric test of the fresh-install main screen with the GL thread played by GlThreadPlayer.
 * It waits for the host load and for the app to be ready, then reads state on the GL thread
 * through gl.run, using arrays to carry values out of the lambdas. In order, it checks that the
 * landscape and sky fit the viewport, waits for the current weather and the forecast from the
 * server stub, and reads the inspector's moon phase row. Finally it moves the shown moment to a
 * full moon and checks the moon's place and shadow. The last checks confirm that the shown
 * location is the default home.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import app.landscape.LandscapeView;
import appserver.AppServerRule;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Quad;
import rs.lib.mp.time.Moment;
import rslib.android.sprite.text.TextSprite;
import yo.app.App;
import yo.app.R;
import yo.host.Host;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.space.Moon;
import yo.lib.mp.gl.landscape.model.LandscapeTransform;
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
        // Granted before the activity starts, so the app already holds fine location when it first
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void freshInstallShowsTheHomeLandscapeWithItsWeather() throws Exception {
        // setup() runs create, start and resume; the host load is still running afterwards.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The host loads on worker threads; their results come back through the main looper.
        TestYoWindowApplication.awaitHostLoad();
        assertTrue(Host.getInstance().getLoadTask().isSuccess());
        Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.dock);
        assertTrue(fragment instanceof MainFragment);
        MainFragment main = (MainFragment) fragment;

        GlThreadPlayer gl = new GlThreadPlayer(controller.get().getWindow().getDecorView());
        App app = main.getApp();
        // The screen and its landscape are read only once the app is ready, since they may not
        // exist before.
        assertTrue("the main screen got ready", gl.drawUntil(600, main::isAppReady));
        String[] landscapeId = new String[1];
        gl.run(() -> landscapeId[0] = app.getView().screen.getLandscape().getInfo().getId());
        assertNotNull(landscapeId[0]);

        // The landscape covers the screen, its bottom on the screen's bottom, and the sky's gradient
        // fills the screen down to the horizon.
        float[] fit = new float[6];
        gl.run(() -> {
            LandscapeView view = app.getView().screen.getLandscape().getView();
            LandscapeTransform t = view.getTransform();
            // Scaled width minus viewport width; for example, 1000 × 1.2 − 1080 = 120, and any
            // value of 0 or more leaves no gap at the sides.
            fit[0] = view.getWidth() * t.scale - view.getLandscape().getViewportWidth();
            // Zero when the scaled landscape's bottom edge, shifted by the pan, meets the
            // viewport's bottom.
            fit[1] = t.getPan().y + view.getHeight() * t.scale - view.getLandscape().getViewportHeight();
            ClassicSky sky = view.skyPart.getSkyView();
            // The first child of the sky sheet holds the gradient quads; only visible ones count,
            // and the largest scaled bottom edge is kept.
            for (DisplayObject quad : ((DisplayObjectContainer) sky.getSheet().getChildren().get(0)).getChildren()) {
                if (quad.isVisible()) {
                    fit[2] = Math.max(fit[2], (quad.getY() + ((Quad) quad).getHeight()) * sky.getScale());
                }
            }
            fit[3] = sky.getSheet().getWidth() * sky.getScale() - view.getLandscape().getViewportWidth();
            // The sky horizon in screen units, taken through the same pan and scale as the
            // landscape.
            fit[4] = t.getPan().y + view.getSkyHorizonLevel() * t.scale;
            fit[5] = view.getGlobalHorizonLevel();
        });
        assertTrue("covers the width", fit[0] >= 0);
        // The tolerances, 1 here and 4 for the sky checks, allow for rounding in the scaled sizes.
        assertEquals("on the bottom", 0, fit[1], 1);
        assertEquals("the sky spans the screen", 0, fit[3], 4);
        assertEquals("the gradient fills the sky down to the horizon", fit[4], fit[2], 4);
        assertEquals("the horizon on the screen", fit[4], fit[5], 1);

        Location2 location = app.getModel().getLocation();
        // The forecast and the current weather load separately; both must be loaded.
        assertTrue("weather loaded", gl.drawUntil(300,
                () -> location.weather.current.isLoaded() && location.weather.forecast.isLoaded()));
        // The inspector's rows include the moon phase.
        String[] moon = new String[1];
        // The row named moonPhase holds its text sprite as its first child.
        gl.run(() -> moon[0] = ((TextSprite) ((DisplayObjectContainer) app.getView().screen.getInspectorFolderController()
                .getFolder().getFullView().getChildByName("moonPhase")).getChildAt(0)).getText());
        assertTrue(moon[0], moon[0].matches("Moon Phase \\d+%"));
        // At the full moon of 24 December 2026, 0:00 GMT (in Oxford the sun 62° below the horizon,
        // the moon 66° above it), the moon shows in the sky, above the horizon, and full.
        gl.run(() -> {
            Moment shown = app.getModel().getMomentModel().moment;
            // The moment is set and then applied, both on the GL thread.
            shown.setGmt(1798070400000L);
            shown.apply();
        });
        // Ten frames are drawn so the sky catches up with the new moment before it is read.
        for (int i = 0; i < 10; i++) {
            gl.frame();
        }
        float[] moonY = new float[2];
        boolean[] shadowed = new boolean[1];
        gl.run(() -> {
            ClassicSky sky = app.getView().screen.getLandscape().getView().skyPart.getSkyView();
            Moon shownMoon = sky.getMoonBox().getMoon();
            // NaN when the moon is hidden; any comparison with NaN is false, so a hidden moon
            // fails the above-horizon check.
            moonY[0] = shownMoon.isVisible() ? shownMoon.getY() : Float.NaN;
            // The sky model's height serves as the horizon's y; a smaller y means the moon is
            // higher on screen.
            moonY[1] = sky.getModel().getHeight();
            shadowed[0] = GlThreadPlayer.find(shownMoon, "shadow").isVisible();
        });
        assertTrue("the moon above the horizon: y=" + moonY[0] + ", horizon=" + moonY[1], moonY[0] < moonY[1]);
        assertFalse("a full moon has no shadow", shadowed[0]);
        String homeId = Host.getInstance().getModel().getLocationManager().getHomeId();
        assertEquals(LocationManager.DEFAULT_HOME_ID, homeId);
        // The shown location must resolve to the home id rather than only hold it by reference.
        assertEquals(homeId, location.getResolvedId());
    }
}
