/*
 * Has the stub report rain, builds the main screen and waits for it with HudTouch.screen, which
 * already requires the current weather and forecast to be loaded. After ten more frames, the
 * precipitation chance container must be attached and visible. Its visible labels, in tree order,
 * must be exactly the title and then the percentage.
 */
package yo.app.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import appserver.AppServerRule;
import yo.host.ui.weather.MainScreen;

/**
 * The HUD's precipitation chance: with rain in the weather the main screen shows "Rain chance"
 * and the probability in percent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RainChanceTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void rainShowsItsChance() throws Exception {
        // This is set before the screen exists, so the weather downloaded during startup already
        // carries rain.
        server.stub.setPrecipitation("rain");
        MainScreen main = new MainScreen(server.stub);
        PrecipitationChanceController controller = HudTouch.screen(main).getPrecipitationChanceController();
        HudTouch.frames(main, 10);

        assertTrue("on the HUD", controller.getContainer().parent != null && controller.getContainer().isVisible());
        // HudTouch.texts skips invisible labels and invisible subtrees, so only what the user sees
        // is compared.
        assertEquals(Arrays.asList("Rain chance", "90%"), HudTouch.texts(controller.getContainer()));
    }
}
