package yo.app.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.landscape.LandscapeView;
import app.ui.button.ButtonWidget;
import appserver.AppServerRule;
import yo.host.ui.weather.MainScreen;

/**
 * "Restore view": a two-finger drag pans the landscape and the button slides in; a tap on it puts
 * the landscape back where it was and the button goes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestoreViewTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void restoreViewUndoesThePan() throws Exception {
        MainScreen main = new MainScreen(server.stub);
        LandscapeScreen screen = HudTouch.screen(main);
        UndoButtonController undo = screen.restoreLandscapeViewButtonController;
        ButtonWidget button = undo.getView();
        LandscapeView view = screen.getLandscape().getView();
        float panX = view.getTransform().getPan().x;
        assertFalse("no button before a pan", undo.isShown());

        HudTouch.drag2(main, 300, 1000, 700, 1000, 200);
        // The button slides in (half a second) at the screen's right margin.
        main.drawUntil(() -> HudTouch.idle() && undo.isShown() && button.parent != null && button.getX() + button.getWidth() <= 1080);

        assertNotEquals("panned", panX, view.getTransform().getPan().x, 1f);
        assertTrue("Restore view shows", undo.isShown() && button.isVisible() && button.parent != null);
        assertTrue("on the screen", button.getX() + button.getWidth() <= 1080);
        assertEquals("Restore view", button.getLabel().getText());

        HudTouch.tap(main, button);
        main.drawUntil(() -> HudTouch.idle() && !undo.isShown());

        assertEquals("the view is back", panX, view.getTransform().getPan().x, 0.5f);
        assertFalse("the button goes", undo.isShown());
    }
}
