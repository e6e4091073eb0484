package yo.app.hud;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.button.ButtonWidget;
import appserver.AppServerRule;
import appserver.AppServerStub;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.activity.GlThreadPlayer;
import yo.host.Host;
import yo.host.TestYoWindowApplication;
import yo.lib.gl.stage.landscape.Landscape;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.WallpaperTest;
import yo.wallpaper.settings.WallpaperSettings;

/**
 * The landscape panel of the live wallpaper (the landscape error panel with Retry): Town's season
 * comes from the appdata server; with the server down the panel shows the landscape's error and
 * Retry, and once the server is back the panel's retry loads the season and the panel goes.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeRetryPanelTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void panelShowsTheErrorAndRetryLoadsTheLandscapeOnceTheServerIsBack() throws Exception {
        TestYoWindowApplication.loadHost();
        // The server's port, with nothing listening on it yet.
        int port = server.stub.getPort();
        server.stub.stop();
        WallpaperSettings.setSelectedLandscapeId("com.yowindow.town");

        Wallpaper.WallpaperEngine wallpaper = (Wallpaper.WallpaperEngine) Robolectric.setupService(Wallpaper.class).onCreateEngine();
        GlThreadPlayer gl = WallpaperTest.start(wallpaper);

        LandscapePanel[] panel = new LandscapePanel[1];
        assertTrue("the panel shows the error", gl.drawUntil(1500, () -> {
            panel[0] = (LandscapePanel) find(((GlStageRenderer) gl.renderer).getStage(), LandscapePanel.class, null);
            return panel[0] != null && panel[0].isVisible() && find(panel[0], ButtonWidget.class, "Retry") != null;
        }));
        List<String> shown = HudTouch.texts(panel[0]);
        assertTrue(shown.toString(), shown.get(0).startsWith("Landscape"));

        server.stub = AppServerStub.start(port);
        Landscape landscape = wallpaper.getView().getLandscapeController().getHost().getLandscape();
        assertTrue("the season loads and the panel goes", gl.drawUntil(3000,
                () -> !panel[0].isVisible() && !landscape.haveContentTasks() && landscape.getContentTask().isSuccess()));
        wallpaper.onDestroy();
    }

    /** The first display object of the type in the tree (showing that label text, if given). */
    private static DisplayObject find(DisplayObject dob, Class<?> type, String text) {
        if (type.isInstance(dob) && (text == null || HudTouch.texts(dob).contains(text))) {
            return dob;
        }
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : new ArrayList<>(((DisplayObjectContainer) dob).getChildren())) {
                DisplayObject found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
