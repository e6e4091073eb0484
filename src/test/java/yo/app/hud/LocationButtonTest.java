/*
 * Waits through HudTouch.screen until the landscape screen and its weather are ready, then taps
 * the top bar's location button at its centre. The test passes only if the child fragment manager
 * holds a LocationSearchFragment in the search container afterwards, and none there before the
 * tap.
 */
package yo.app.hud;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.ui.location.organizer.LocationSearchFragment;
import yo.host.ui.weather.MainScreen;

/**
 * The HUD's location button: a tap on it opens the location search over the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationButtonTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void tapOpensLocationSearch() throws Exception {
        MainScreen main = new MainScreen(server.stub);
        LocationButton button = HudTouch.screen(main).getTopBar().getLocationButton();
        // The empty check first shows that the search fragment comes from the tap and not from
        // startup.
        assertNull(main.fragment.getChildFragmentManager().findFragmentById(R.id.location_search_fragment));

        HudTouch.tap(main, button);
        // Each frame also runs the main looper for 16 ms, so work posted by the tap runs before
        // the lookup.
        HudTouch.frames(main, 10);

        assertTrue(main.fragment.getChildFragmentManager().findFragmentById(R.id.location_search_fragment)
                instanceof LocationSearchFragment);
    }
}
