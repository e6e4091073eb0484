package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.Host;
import yo.host.prefs.HostPrefs;
import yo.lib.mp.model.location.LocationManager;

/**
 * The start: the Application makes the host, MainActivity waits for the host's load (options,
 * strings, locations, landscapes, migrations) and then shows the main screen (MainFragment in the
 * dock). The device has no location hardware (Robolectric's default device), so the location
 * onboarding is not offered (LocationOnboardingTest has it on a phone). A fresh install's home is
 * the built-in Oxford location, and the install has its client id.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void freshInstallShowsTheMainScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The host loads on worker threads; their results come back through the main looper.
        for (int i = 0; i < 200 && !Host.getInstance().getLoadTask().isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Host.getInstance().getLoadTask().isSuccess());
        // The client id the server requests and the problem reports carry.
        assertNotNull(HostPrefs.getString("client_id"));
        Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.dock);
        assertNotNull(fragment);
        assertTrue(fragment instanceof MainFragment);
        assertEquals(LocationManager.DEFAULT_HOME_ID, Host.getInstance().getModel().getLocationManager().getHomeId());
    }
}
