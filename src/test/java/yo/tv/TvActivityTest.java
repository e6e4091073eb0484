package yo.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import appserver.AppServerStub;
import lib.android.DeviceProfile;
import yo.app.R;
import yo.host.Host;
import yo.host.prefs.ServerUrlPrefs;
import yo.tv.landscapes.LandscapeOrganizerBrowseFragment;
import yo.tv.landscapes.TvLandscapeOrganizerActivity;

/**
 * The TV app: TvActivity starts as the leanback launcher starts it (TV UI mode), marks the device
 * as a TV and shows its root fragment with the landscape screen (TvFragment) in it; the TV
 * landscape browser shows the landscape categories as rows of cards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvActivityTest {
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AppServerStub.start(0);
        ServerUrlPrefs.setServerUrl(server.getUrl());
    }

    @After
    public void tearDown() {
        DeviceProfile.setTv(false);
        server.stop();
    }

    @Test
    public void tvActivityShowsTheLandscapeScreen() {
        ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TvActivity activity = controller.get();

        assertTrue(DeviceProfile.isTv);
        assertFalse(activity.isFinishing());
        TvRootFragment root = (TvRootFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        assertNotNull(root);
        TvFragment landing = (TvFragment) root.getChildFragmentManager().findFragmentByTag("landing");
        assertNotNull(landing);
        assertNotNull(landing.getScreen());
        controller.pause().stop().destroy();
    }

    @Test
    public void landscapeBrowserListsCategoriesAsRows() throws Exception {
        Host.getInstance().startLoad(null);
        for (int i = 0; i < 500 && !Host.getInstance().isLoadFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvLandscapeOrganizerActivity.class);
        intent.putExtra("extra_landscape_selection_mode", true);
        ActivityController<TvLandscapeOrganizerActivity> controller = Robolectric.buildActivity(TvLandscapeOrganizerActivity.class, intent).setup();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Fragment host = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        LandscapeOrganizerBrowseFragment browse = (LandscapeOrganizerBrowseFragment) host.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(browse);
        ObjectAdapter rows = browse.getAdapter();
        assertNotNull(rows);
        assertTrue(rows.size() > 0);
        ListRow first = (ListRow) rows.get(0);
        assertTrue(first.getAdapter().size() > 0);
        controller.pause().stop().destroy();
    }
}
