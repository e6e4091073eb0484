/*
 * Each test starts its own stub server on a free port, points the server URL at it and loads the
 * ocean landscape onto a GL stage, then waits until the water layer has initialized. Changes to
 * the water are made inside player.run, and frames are drawn before the effect is checked. Effects
 * are checked by reading the water's shader macros through reflection; the stub is stopped after
 * each test.
 */
package yo.lib.gl.effects.water.real;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import app.landscape.load.LandscapeOnStage;
import app.landscape.ocean.OceanLandscape;
import appserver.AppServerStub;
import rs.lib.mp.display.GlDisplayObject;
import rs.lib.mp.shader.ShaderProgram;
import yo.activity.GlThreadPlayer;
import yo.host.TestYoWindowApplication;
import yo.host.prefs.ServerUrlPrefs;

/**
 * The ocean's real water, loaded as the app loads the landscape into a LandscapeHost on the GL
 * stage: its effect switches take effect after init, and off the stage it leaves the landscape's
 * play alone.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterLayerTest {
    private AppServerStub server;
    private GlThreadPlayer player;
    private OceanLandscape landscape;
    private WaterLayer water;

    @Before
    public void setUp() throws Exception {
        // Frames every 16 ms, about sixty a second, so drawing advances at a steady rate.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        TestYoWindowApplication.loadHost();
        // Port 0 takes any free port; the stub's URL is then set so the landscape downloads from
        // it.
        server = AppServerStub.start(0);
        ServerUrlPrefs.setServerUrl(server.getUrl());
        LandscapeOnStage stage = new LandscapeOnStage();
        player = stage.player;
        boolean loaded = stage.load("com.yowindow.ocean");
        // The message carries the preload error when loading fails.
        assertTrue("the ocean loads: " + stage.preload.getError(), loaded);
        landscape = (OceanLandscape) stage.task.getLandscape();
        // Liquid water, whose sound plays with the landscape.
        player.run(() -> stage.context.getLocationInfo().setSeasonId("summer"));
        stage.show();
        water = landscape.waterLayer;
        // Draws until the water reports itself initialized, with 300 as the bound; effects are
        // only switched after that.
        assertTrue(player.drawUntil(300, () -> water.isInitialized()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void effectSwitchedOffAfterInitLeavesTheShader() throws Exception {
        // The SSS macro is on after init, and one frame after switching off it is gone.
        assertTrue(shaderOf(water).getMacros().contains("SSS"));
        player.run(() -> water.setShowSSS(false));
        player.frame();
        assertFalse(shaderOf(water).getMacros().contains("SSS"));
    }

    @Test
    public void interactiveWaterSwitchedOnAfterInitKeepsDrawing() throws Exception {
        player.run(() -> water.setShowInteractiveWater(true));
        player.frame();
        // Two frames are drawn after switching on; the INTERACTIVE macro is still absent and
        // drawing goes on.
        player.frame();
        assertFalse(shaderOf(water).getMacros().contains("INTERACTIVE"));
    }

    @Test
    public void layerTakenOffTheStageLeavesThePlayAlone() throws Exception {
        Map<String, Integer> loops = new HashMap<>();
        loops.put("ocean1.ogg", 1);
        loops.put("ocean2.ogg", 2);
        loops.put("ocean3.ogg", 3);
        player.run(() -> {
            water.setSoundController(new OceanSoundController(water.getLandscapeContext(), new SoundPool.Builder().build(), loops));
            // The layer is removed from its parent before play is turned off and on, so its sound
            // controller stays stopped.
            water.parent.removeChild(water);
            landscape.setPlay(false);
            landscape.setPlay(true);
        });
        assertFalse(water.getSoundController().isPlay());
    }

    private static ShaderProgram shaderOf(WaterLayer water) throws ReflectiveOperationException {
        // getDeclaredField finds the field whatever its access, and setAccessible lets get read it
        // from the water layer.
        Field shader = GlDisplayObject.class.getDeclaredField("shader");
        shader.setAccessible(true);
        return (ShaderProgram) shader.get(water);
    }
}
