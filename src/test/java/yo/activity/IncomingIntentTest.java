package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.landscape.region.LandscapeUrls;
import appserver.AppServerRule;
import rs.lib.mp.time.Clock;
import yo.app.App;
import yo.app.R;
import yo.host.TestYoWindowApplication;
import yo.host.settings.DebugConfig;

/**
 * Intents that open the main screen: an image shared to the app opens the photo editor with it
 * (the package check of incoming intents lets it through: the build is the unlimited edition). Sent
 * to the running screen, a weather link with a date shows that place on that day of its own, the new-landscapes notification brings it back home, and a landscape link the app
 * shares, on its own dynamic-link domain, opens the landscape organizer at that landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingIntentTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The screen Android picks for another app's intent, by the manifest's filters. */
    static Intent route(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no screen takes " + intent, info);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private static MainActivity start(Intent intent) throws InterruptedException {
        route(intent);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestYoWindowApplication.awaitHostLoad();
        return controller.get();
    }

    @Test
    public void sharedImageOpensThePhotoEditor() throws Exception {
        Uri image = Uri.parse("content://media/external/images/media/7");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, image);
        MainActivity activity = start(intent);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("yo.valdero.activity.ValdeRoActivity", started.getComponent().getClassName());
        assertEquals(image, started.getData());
    }

    @Test
    public void intentsToTheRunningScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestYoWindowApplication.awaitHostLoad();
        MainFragment main = (MainFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.dock);
        GlThreadPlayer gl = new GlThreadPlayer(controller.get().getWindow().getDecorView());
        assertTrue(gl.drawUntil(600, main::isAppReady));
        App app = main.getApp();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://weatherapp.example/weather?location_id=2643743"));
        link.putExtra("date", "2030-06-16");
        deliver(controller, route(link));
        assertTrue(gl.drawUntil(600, () -> "gn:2643743".equals(app.getModel().getLocation().getResolvedId())));
        // The day is the place's own, whatever the hour here.
        assertTrue(gl.drawUntil(600, () -> Clock.deltaDays(app.getModel().getMomentModel().moment.getLocalTime(), Clock.parseDate("2030-06-16")) == 0));

        deliver(controller, new Intent("yo.activity.ACTION_NEW_LANDSCAPES"));
        assertTrue(gl.drawUntil(600, () -> "#home".equals(app.getModel().getLocation().getId())));

        String landscape = LandscapeUrls.getLandscapeWebUrl("1100");
        deliver(controller, route(new Intent(Intent.ACTION_VIEW, Uri.parse(DebugConfig.getFirebaseDomain() + "/?link=" + Uri.encode(landscape) + "&apn=yo.app"))));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment organizer = main.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
        assertNotNull(organizer);
        assertEquals(landscape, organizer.getArguments().getString("extra_scroll_to_landscape"));
    }

    /** An intent to the resumed activity, as Android delivers it: paused, the intent, resumed. */
    private static void deliver(ActivityController<MainActivity> controller, Intent intent) {
        intent.setClassName("yo.app", MainActivity.class.getName());
        controller.pause().newIntent(intent).resume();
    }
}
