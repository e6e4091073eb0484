package yo.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

import appserver.AppServerRule;
import lib.android.DeviceProfile;
import yo.app.R;
import yo.host.Host;
import yo.host.TestYoWindowApplication;

/**
 * The TV app: TvActivity starts as the leanback launcher starts it (TV UI mode), marks the device
 * as a TV and shows its root fragment with the landscape screen (TvFragment) in it. The host is
 * loaded before the activity: loading it with the TV mode already on stops at the rain
 * notification's start, which refuses TVs (see the TV report).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvActivityTest {
    @Rule
    public final AppServerRule server = new AppServerRule();
    private ActivityController<TvActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
        controller = Robolectric.buildActivity(TvActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        DeviceProfile.setTv(false);
    }

    private TvFragment landing() {
        TvRootFragment root = (TvRootFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        assertNotNull(root);
        return (TvFragment) root.getChildFragmentManager().findFragmentByTag("landing");
    }

    @Test
    public void tvActivityShowsTheLandscapeScreen() {
        assertTrue(DeviceProfile.isTv);
        assertFalse(controller.get().isFinishing());
        TvFragment landing = landing();
        assertNotNull(landing);
        assertNotNull(landing.getScreen());
    }
}
