package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import appserver.AppServerRule;
import yo.activity.location.ConfirmationFragment;
import yo.activity.location.ExplanationFragment;
import yo.app.R;
import yo.host.Host;
import yo.lib.mp.model.location.LocationManager;
import yo.host.TestYoWindowApplication;

/**
 * First start on a phone (it has location hardware; Robolectric's default device has none) with
 * no location permission: the location onboarding comes first. The user declines the permission,
 * confirms the location found from the device's IP address (the server stand-in answers it), and
 * lands on the main screen with that place as home.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationOnboardingTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
    }

    @Test
    public void firstStartShowsOnboardingAndItsFinishReachesTheMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestYoWindowApplication.awaitHostLoad();
        Fragment explanation = dock(activity);
        assertTrue(String.valueOf(explanation), explanation instanceof ExplanationFragment);

        // "Next" asks for the location permission; the user denies it.
        explanation.requireView().findViewById(R.id.button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        // The location of the device's IP address is offered for confirmation.
        for (int i = 0; i < 250 && !(dock(activity) instanceof ConfirmationFragment); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Fragment confirmation = dock(activity);
        assertTrue(String.valueOf(confirmation), confirmation instanceof ConfirmationFragment);
        String place = ((TextView) confirmation.requireView().findViewById(R.id.top_text)).getText().toString();
        assertFalse(place.isEmpty());

        confirmation.requireView().findViewById(R.id.right_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(String.valueOf(dock(activity)), dock(activity) instanceof MainFragment);
        LocationManager locations = Host.getInstance().getModel().getLocationManager();
        assertEquals(locations.getIpLocationInfo().getLocationId(), locations.getFixedHomeId());
        assertEquals(locations.getFixedHomeId(), locations.getHomeId());
    }

    private static Fragment dock(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.dock);
    }
}
