/*
 * Builds MainActivity, waits for the host load, and draws frames with GlThreadPlayer until the app
 * is ready. It then passes LocationSelection results straight to MainFragment, as the location
 * organizer does. Two checks follow each step: LocationManager's selected id and the app model's
 * location id. The selected id changes as soon as Back is pressed, while the model's id is awaited
 * over drawn frames. The second test stops the activity and lets 70 s of virtual time pass on the
 * main looper.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.location.LocationScreens.idleUntil;

import android.Manifest;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationSelection;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.host.TestYoWindowApplication;

/**
 * Back on the main screen goes back through the locations the user opened from the location
 * organizer: from the second one to the first, then home. A minute away from the main screen
 * also brings it back home.
 */
@RunWith(RobolectricTestRunner.class)
public class BackToPreviousLocationTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void backReturnsToThePreviousLocationThenHome() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestYoWindowApplication.awaitHostLoad();
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
        GlThreadPlayer gl = new GlThreadPlayer(activity.getWindow().getDecorView());
        assertTrue(gl.drawUntil(600, main::isAppReady));
        LocationManager locations = Host.getInstance().getModel().getLocationManager();
        String first = "gn:10500000";
        String second = "gn:10600000";
        // Starts loading each location's info. The wait below holds until LocationInfoCollection
        // has both.
        locations.prepareLocation(first, null);
        locations.prepareLocation(second, null);
        assertTrue(gl.drawUntil(300, () -> LocationInfoCollection.findInfo(first) != null && LocationInfoCollection.findInfo(second) != null));

        // The organizer hands back the places the user picked, one after the other.
        main.onLocationOrganizerFinish(new LocationSelection(first, false, true));
        assertTrue(gl.drawUntil(300, () -> first.equals(main.getApp().getModel().getLocation().getId())));
        main.onLocationOrganizerFinish(new LocationSelection(second, false, true));
        assertTrue(gl.drawUntil(300, () -> second.equals(main.getApp().getModel().getLocation().getId())));

        // Back sets the selected id right away, and the model's location follows over the frames
        // drawn after it.
        activity.onBackPressed();
        assertEquals(first, locations.getSelectedId());
        assertTrue(gl.drawUntil(300, () -> first.equals(main.getApp().getModel().getLocation().getId())));

        // With no earlier pick left, Back goes to "#home".
        activity.onBackPressed();
        assertEquals("#home", locations.getSelectedId());
        assertTrue(gl.drawUntil(300, () -> "#home".equals(main.getApp().getModel().getLocation().getId())));
    }

    @Test
    public void aMinuteAwayReturnsHome() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestYoWindowApplication.awaitHostLoad();
        MainFragment main = (MainFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.dock);
        GlThreadPlayer gl = new GlThreadPlayer(controller.get().getWindow().getDecorView());
        assertTrue(gl.drawUntil(600, main::isAppReady));
        LocationManager locations = Host.getInstance().getModel().getLocationManager();
        String other = "gn:10500000";
        locations.prepareLocation(other, null);
        assertTrue(gl.drawUntil(300, () -> LocationInfoCollection.findInfo(other) != null));
        main.onLocationOrganizerFinish(new LocationSelection(other, false, true));
        // Also waits for the wait screen to stop, so the switch to the other location is over
        // before the app is left.
        assertTrue(gl.drawUntil(300, () -> other.equals(main.getApp().getModel().getLocation().getId())
                && !main.getApp().getView().waitScreenController.isRunning()));

        // The user leaves for 70 s; the stopped app's threads run meanwhile.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        // Waits until the selected id has become "#home".
        idleUntil(() -> "#home".equals(locations.getSelectedId()));
        controller.start().resume();
        // The condition never holds, so this draws all 30 frames and lets the model catch up after
        // the resume; its result is not used.
        gl.drawUntil(30, () -> false);
        assertEquals("#home", locations.getSelectedId());
        assertEquals("#home", main.getApp().getModel().getLocation().getId());
    }
}
