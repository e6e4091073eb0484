package yo.app.hud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServerRule;
import rs.lib.mp.device2.DeviceMetrics;
import rs.lib.mp.display.PointF;
import yo.app.App;
import yo.app.R;
import yo.app.football.FootballScene;
import yo.host.ui.weather.MainScreen;
import yo.host.ui.weather.NoWallpaper;

/**
 * Surprises with the football game: the HUD's menu button opens the overflow menu, "Surprises"
 * lists the surprises, and "Football" starts the game over the landscape with the HUD hidden; its
 * first ball can be kicked at once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NoWallpaper.class)
public class SurprisesFootballTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void footballStartsFromTheSurprises() throws Exception {
        MainScreen main = new MainScreen(server.stub);
        LandscapeScreen screen = HudTouch.screen(main);
        App app = main.fragment.getApp();
        HudTouch.tap(main, screen.getTopBar().getLayout().menuButton);
        HudTouch.frames(main, 3);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("overflow menu", popup);

        popup.getContentView().findViewById(R.id.surprise).performClick();
        HudTouch.frames(main, 3);
        Dialog surprises = ShadowDialog.getLatestDialog();
        assertTrue(surprises.isShowing());
        ListView list = surprises.findViewById(R.id.list);
        // "Football" is the first surprise.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        HudTouch.frames(main, 10);

        assertFalse(surprises.isShowing());
        assertTrue(app.getMediaController().getGame() instanceof FootballScene);
        assertTrue("the game is on the screen", app.getMediaController().getGame().parent == screen);
        assertFalse("the HUD steps aside", screen.getHud().isVisible());

        // The finger under the first ball (the shoe stands 0.1 inch left of it and 0.4 inch above)
        // kicks it out at the top before any "Start": a goal.
        FootballScene game = (FootballScene) app.getMediaController().getGame();
        float dpi = DeviceMetrics.getScreenDpi();
        PointF p = new PointF(game.ball.getDisplay().getX() + dpi * 0.1f, game.ball.getDisplay().getY() + dpi * 0.4f);
        game.localToGlobal(p, p);
        HudTouch.drag(main, p.x, p.y, p.x, p.y);
        assertTrue("score 1", main.drawUntil(() -> HudTouch.idle() && HudTouch.texts(game).contains("1")));
    }
}
