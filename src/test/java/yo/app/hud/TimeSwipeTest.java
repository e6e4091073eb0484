package yo.app.hud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import appserver.AppServerRule;
import rs.lib.mp.time.Moment;
import yo.host.ui.weather.MainScreen;

/**
 * The time swipe: a finger drawn rightwards across the landscape moves the shown time into the
 * future (five hours an inch), off "now".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeSwipeTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void swipeMovesTheTimeForward() throws Exception {
        MainScreen main = new MainScreen(server.stub);
        HudTouch.screen(main);
        Moment moment = main.fragment.getApp().getModel().getMomentModel().moment;
        assertTrue(moment.isLive());
        long before = moment.getTime();

        HudTouch.drag(main, 300, 1000, 900, 1000);
        HudTouch.frames(main, 5);

        assertFalse("off now", moment.isLive());
        assertTrue("hours ahead", moment.getTime() - before > 3600_000L);
    }
}
