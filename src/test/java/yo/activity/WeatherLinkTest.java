/*
 * Starts the main screen from two kinds of intent and checks that the app's model ends up on the
 * named location and day. start() builds and sets up MainActivity with the given intent and waits
 * for the host to load. Each test then runs GL frames until the app is ready and reads the
 * location and moment from the app's model.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServerRule;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import yo.app.App;
import yo.app.R;
import yo.lib.mp.model.location.Location2;
import yo.host.TestYoWindowApplication;

/**
 * A weather link names a location and a date: the main screen shows that location on that day (its
 * info fetched from the server first). So does a widget's intent with a location id and a date.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherLinkTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static MainActivity start(Intent intent) throws InterruptedException {
        // Names the component explicitly, so the intent's action and data do not decide which
        // activity receives it.
        intent.setClassName("yo.app", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestYoWindowApplication.awaitHostLoad();
        return controller.get();
    }

    @Test
    public void weatherLinkShowsItsLocationOnItsDate() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://weatherapp.example/weather?location_id=2643743"));
        intent.putExtra("date", "2030-06-15T12:00");
        MainActivity activity = start(intent);
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
        GlThreadPlayer gl = new GlThreadPlayer(activity.getWindow().getDecorView());
        assertTrue(gl.drawUntil(600, main::isAppReady));

        App app = main.getApp();
        Location2 location = app.getModel().getLocation();
        // The bare id from the link's location_id query parameter is expected back in its resolved
        // form with a "gn:" prefix.
        assertEquals("gn:2643743", location.getResolvedId());
        Moment moment = app.getModel().getMomentModel().moment;
        // A day difference of zero between the moment's local time and the requested date is what
        // counts as showing that day.
        assertEquals(0L, Clock.deltaDays(moment.getLocalTime(), Clock.parseDate("2030-06-15T12:00")));
    }

    /** A widget's day tapped: the intent names a location id and the day; the main screen shows them. */
    @Test
    public void locationIdAndDateShowThatDay() throws Exception {
        Intent intent = new Intent("open");
        intent.putExtra("locationId", "gn:2643743");
        intent.putExtra("date", "2030-06-16");
        MainActivity activity = start(intent);
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
        GlThreadPlayer gl = new GlThreadPlayer(activity.getWindow().getDecorView());
        assertTrue(gl.drawUntil(600, main::isAppReady));

        App app = main.getApp();
        // Polls over further frames until the location matches, instead of reading it once. It
        // fails if the id never matches within the limit.
        assertTrue(gl.drawUntil(300, () -> "gn:2643743".equals(app.getModel().getLocation().getResolvedId())));
        Moment moment = app.getModel().getMomentModel().moment;
        assertEquals(0L, Clock.deltaDays(moment.getLocalTime(), Clock.parseDate("2030-06-16")));
    }
}
