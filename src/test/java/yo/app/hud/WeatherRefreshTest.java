package yo.app.hud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.ui.weather.MainScreen;
import yo.host.ui.weather.NoWallpaper;

/**
 * The weather reloaded from the main screen: "Update" (the overflow menu's refresh button) brings
 * the server's new rain to the HUD, and pull to refresh (a finger drawn down the landscape) its
 * new dry weather.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NoWallpaper.class)
public class WeatherRefreshTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void updateAndPullBringTheServersNewWeather() throws Exception {
        server.stub.setPrecipitation("no");
        MainScreen main = new MainScreen(server.stub);
        LandscapeScreen screen = HudTouch.screen(main);
        PrecipitationChanceController controller = screen.getPrecipitationChanceController();
        List<String> dry = Arrays.asList("Precipitation chance", "0%");
        List<String> rain = Arrays.asList("Rain chance", "90%");
        main.drawUntil(() -> HudTouch.idle() && HudTouch.texts(controller.getContainer()).equals(dry));
        assertEquals(dry, HudTouch.texts(controller.getContainer()));

        server.stub.setPrecipitation("rain");
        HudTouch.tap(main, screen.getTopBar().getLayout().menuButton);
        HudTouch.frames(main, 3);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.refresh).performClick();
        main.drawUntil(() -> HudTouch.idle() && HudTouch.texts(controller.getContainer()).equals(rain));
        assertEquals(rain, HudTouch.texts(controller.getContainer()));

        server.stub.setPrecipitation("no");
        HudTouch.drag(main, 540, 1000, 540, 1500);
        main.drawUntil(() -> HudTouch.idle() && HudTouch.texts(controller.getContainer()).equals(dry));
        assertEquals(dry, HudTouch.texts(controller.getContainer()));
    }
}
