package yo.app.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.ui.button.ButtonWidget;
import appserver.AppServerRule;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.Moment;
import yo.host.ui.weather.MainScreen;

/**
 * The LIVE button: after a time swipe the shown time stays off "now" and LIVE slides in, ready to
 * be tapped; a tap takes the time back to now and LIVE slides away.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveButtonTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void liveTakesTheSwipedTimeBackToNow() throws Exception {
        MainScreen main = new MainScreen(server.stub);
        LandscapeScreen screen = HudTouch.screen(main);
        Moment moment = main.fragment.getApp().getModel().getMomentModel().moment;
        LiveButtonController live = screen.liveButtonController;
        ButtonWidget button = live.getLiveButton();
        assertTrue(moment.isLive());
        assertFalse("no LIVE while live", button.isFocusable());

        HudTouch.drag(main, 300, 1000, 900, 1000);
        // LIVE slides in (half a second) to its place at the screen's left margin.
        main.drawUntil(() -> HudTouch.idle() && button.isFocusable() && live.getContainer().getX() >= 0);
        // Later frames (the fling after the finger is lifted) leave the time off now.
        HudTouch.frames(main, 40);

        assertFalse("the time stays off now", moment.isLive());
        assertTrue("LIVE can be tapped", button.isFocusable() && button.isVisible() && button.parent != null);
        assertTrue("LIVE on the screen", live.getContainer().getX() >= 0);
        assertEquals("LIVE", button.getLabel().getText());

        HudTouch.tap(main, button);
        main.drawUntil(() -> HudTouch.idle() && moment.isLive() && !button.isFocusable());

        assertTrue("back to now", moment.isLive());
        assertFalse("LIVE steps aside", button.isFocusable());
    }

    @Test
    public void shownLiveFollowsTheTextsAndLetsGoOnHide() throws Exception {
        MainScreen main = new MainScreen(server.stub);
        LandscapeScreen screen = HudTouch.screen(main);
        LiveButtonController live = screen.liveButtonController;
        ButtonWidget button = live.getLiveButton();
        ErrorStrings.loadLocale(new ByteArrayInputStream("{\"LIVE\":\"DIREKT\"}".getBytes(StandardCharsets.UTF_8)), "de");
        try {
            live.onShow();
            ErrorStrings.setLocale("de");
            main.drawUntil(() -> "DIREKT".equals(button.getLabel().getText()));
            assertEquals("the shown LIVE follows the texts", "DIREKT", button.getLabel().getText());

            live.onHide();
            // The HUD disposes on its own thread.
            screen.getThreadController().postLater((Runnable) live::dispose);
            ErrorStrings.setLocale("en");
            HudTouch.frames(main, 10);
            assertEquals("a hidden, disposed LIVE listens no more", "DIREKT", button.getLabel().getText());
        } finally {
            ErrorStrings.setLocale("en");
        }
    }
}
