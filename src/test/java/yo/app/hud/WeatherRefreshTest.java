package yo.app.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.ui.button.UiControl;
import app.weather.Weather;
import app.weather.WeatherManager;
import appserver.AppServerRule;
import appserver.AppServerStub;
import rs.lib.mp.display.DisplayObject;
import yo.app.R;
import yo.host.Host;
import yo.host.TestYoWindowApplication;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.mp.model.location.Location2;
import yo.host.ui.weather.MainScreen;
import yo.host.ui.weather.NoWallpaper;

/**
 * The weather reloaded from the main screen: "Update" (the overflow menu's refresh button) brings
 * the server's new rain to the HUD, and pull to refresh (a finger drawn down the landscape) its
 * new dry weather. A refresh the server doesn't answer shows its error in the weather state panel
 * until a download succeeds. A fresh observation from the nowcasting provider is shown as it is (the
 * forecast for now stands in only once the observation is 15 minutes old). The credits bar's provider
 * button opens the page the current weather links to.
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

    @Test
    public void aFailedRefreshShowsItsErrorUntilADownloadSucceeds() throws Exception {
        // The network is up (Robolectric's reports no internet): the server's own failure is met.
        TestYoWindowApplication.goOnline();
        MainScreen main = new MainScreen(server.stub);
        WeatherStatePanel panel = HudTouch.screen(main).infoFlowController.getView();
        int port = server.stub.getPort();
        server.stub.stop();
        HudTouch.drag(main, 540, 1000, 540, 1500);
        assertTrue(main.drawUntil(() -> HudTouch.idle() && HudTouch.texts(panel).contains("Network error")));
        assertEquals("Network error", HudTouch.texts(panel).get(0));

        server.stub = AppServerStub.start(port);
        HudTouch.drag(main, 540, 1000, 540, 1500);
        // The downloaded weather replaces the error: "+5°C, Partly cloudy".
        assertTrue(main.drawUntil(() -> HudTouch.idle() && HudTouch.texts(panel).toString().contains("°")));
    }

    @Test
    public void aFreshNowcastingObservationIsShown() throws Exception {
        MainScreen main = new MainScreen(server.stub);
        HudTouch.screen(main);
        Location2 location = main.fragment.getApp().getModel().getLocation();
        WeatherManager.setProviderId("current", "foreca-nowcasting");
        Host.getInstance().getModel().getLocationManager().notifyChanged();
        assertTrue(main.drawUntil(() -> HudTouch.idle() && "foreca-nowcasting".equals(location.weather.current.getSource())));
        HudTouch.frames(main, 10);
        Weather shown = main.fragment.getApp().getModel().getMomentModel().weather;
        assertEquals("current", shown.getSource());
        assertEquals(location.weather.current.weather.temperature.getValue(), shown.temperature.getValue(), 0.01f);
    }

    @Test
    public void providerButtonOpensTheWeathersLink() throws Exception {
        MainScreen main = new MainScreen(server.stub);
        LandscapeScreen screen = HudTouch.screen(main);
        // The provider's button is the credits bar's last.
        List<DisplayObject> bar = screen.getSocialLinksWidget().getChildren();
        UiControl provider = (UiControl) bar.get(bar.size() - 1);
        assertTrue(main.drawUntil(() -> HudTouch.idle() && provider.isInteractive()));
        HudTouch.tap(main, provider);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(main.fragment.getApp().getModel().getLocation().weather.current.getLink().getUrl(), opened.getDataString());
    }
}
