package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ISearchManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServerRule;
import lib.android.DeviceProfile;
import yo.activity.GlThreadPlayer;
import yo.app.App;
import yo.app.R;
import yo.host.Host;
import yo.tv.hud.TvHudController;
import yo.tv.landscapes.TvLandscapeOrganizerActivity;
import yo.host.TestYoWindowApplication;

/**
 * The TV main screen with its GL part played: TvActivity starts as the leanback launcher starts it
 * (TV UI mode) and its app starts up on the GL thread; then the landscape shows the weather with the
 * location button focused, OK on it opens the TV's search (the focus at start does not), a picked
 * search suggestion switches the location, and a landscape picked in the browser is applied to the
 * shown location. The host is loaded before the activity, as in TvActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvMainScreenTest {
    @Rule
    public final AppServerRule server = new AppServerRule();
    private ActivityController<TvActivity> controller;
    private GlThreadPlayer gl;
    private TvFragment landing;
    private App app;

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
        // The TV's search app, as the system names it (OK on the location button opens it).
        ShadowServiceManager.addBinderService(Context.SEARCH_SERVICE, ISearchManager.class, ReflectionHelpers.createDelegatingProxy(ISearchManager.class, new Object() {
            public ComponentName getGlobalSearchActivity() {
                return new ComponentName("tv.search", "tv.search.Search");
            }
        }));
        controller = Robolectric.buildActivity(TvActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TvRootFragment root = (TvRootFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        assertNotNull(root);
        landing = (TvFragment) root.getChildFragmentManager().findFragmentByTag("landing");
        app = landing.getScreen();
        gl = new GlThreadPlayer(controller.get().getWindow().getDecorView());
        assertTrue("the TV app started up", gl.drawUntil(600, () -> app.isStartedUpFlag()));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        DeviceProfile.setTv(false);
    }

    @Test
    public void mainScreenShowsTheWeatherAndFocusesTheLocationButton() throws Exception {
        TvHudController hud = (TvHudController) app.getView().screen;
        // At the home location the location button (the HUD's UI controller) gets the focus.
        gl.drawUntil(300, () -> app.getModel().getMomentModel().weather.available && hud.getUiController().isFocused());
        assertTrue(app.getModel().getMomentModel().weather.available);
        assertTrue(hud.getUiController().isFocused());
    }

    @Test
    public void okOnTheLocationButtonOpensTheSearch() throws Exception {
        TvHudController hud = (TvHudController) app.getView().screen;
        gl.drawUntil(300, () -> hud.getUiController().isFocused());
        gl.drawUntil(10, () -> false);
        assertNull("the focus at start opens no search", shadowOf(controller.get()).getNextStartedActivity());

        app.getView().renderer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        gl.drawUntil(10, () -> false);
        Intent search = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull("OK opens the search", search);
        assertEquals(SearchManager.INTENT_ACTION_GLOBAL_SEARCH, search.getAction());
    }

    @Test
    public void searchSuggestionSwitchesTheLocation() throws Exception {
        String home = app.getModel().getLocation().getId();
        // What a picked search suggestion (TvLocationSuggestionProvider) sends to the activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("{\"geoname_id\":\"2643743\"}")));
        gl.drawUntil(300, () -> !home.equals(app.getModel().getLocation().getId()));
        assertNotEquals(home, app.getModel().getLocation().getId());
        // The new location's weather arrives and the frames go on with it.
        assertTrue(gl.drawUntil(300, () -> app.getModel().getMomentModel().weather.available
                && app.getModel().getLocation().getInfo() != null));
    }

    @Test
    public void landscapeBrowserPickShowsOnTheMainScreen() throws Exception {
        landing.openLandscapeOrganizer(null);
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(TvLandscapeOrganizerActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "com.yowindow.town"));
        // The pick is kept for the shown location and its landscape opens on the main screen.
        gl.drawUntil(300, () -> "com.yowindow.town".equals(app.getView().screen.getLandscape().getInfo().getId()));
        assertEquals("com.yowindow.town", app.getView().screen.getLandscape().getInfo().getId());
    }
}
