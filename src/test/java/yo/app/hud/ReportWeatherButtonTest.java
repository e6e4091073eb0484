package yo.app.hud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.ui.button.UiControl;
import appserver.AppServerRule;
import yo.host.prefs.UserWeatherPrefs;
import yo.host.ui.weather.MainScreen;

/**
 * The HUD's report-weather antenna: hidden on a fresh install, shown at the home location once the
 * user's "report weather button" setting is on, below the rain chance; a tap opens the send-weather dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportWeatherButtonTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void antennaOpensTheSendWeatherDialog() throws Exception {
        MainScreen main = new MainScreen(server.stub);
        LandscapeScreen screen = HudTouch.screen(main);
        AntennaButton antenna = screen.getReportWeatherButton();
        assertFalse("fresh install: no antenna", antenna.isVisible());

        UserWeatherPrefs.instance.setShowReportButton(true);
        HudTouch.frames(main, 10);
        assertTrue("on the HUD", antenna.parent != null && antenna.isVisible());
        UiControl rainChance = screen.precipitationChanceController.getContainer();
        assertTrue("below the rain chance", antenna.getY() >= rainChance.getY() + rainChance.getHeight());

        HudTouch.tap(main, antenna);
        // The frames go on, a frame's time of the main looper each, until the dialog is up.
        main.drawUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return main.fragment.getFragmentManager().findFragmentByTag("send_weather_dialog") != null;
        });
        assertNotNull(main.fragment.getFragmentManager().findFragmentByTag("send_weather_dialog"));
    }
}
