package yo.lib.gl.effects.water.real;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.opengl.GLSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import app.core.textures.CoreView;
import app.landscape.ocean.OceanLandscape;
import app.landscape.region.context.LandscapeContext;
import app.sound.SoundSetLoader;
import app.waitscreen.LandscapeUiTheme;
import appserver.AppServerStub;
import lib.android.app.media.AndroidSoundManager;
import lib.android.task.TimeoutTask;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.display.GlDisplayObject;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.shader.ShaderProgram;
import rs.lib.mp.task.BuilderTask;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import yo.activity.GlThreadPlayer;
import yo.host.Host;
import yo.host.TestYoWindowApplication;
import yo.host.prefs.ServerUrlPrefs;
import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;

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
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        TestYoWindowApplication.loadHost();
        server = AppServerStub.start(0);
        ServerUrlPrefs.setServerUrl(server.getUrl());
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        GlStageRenderer renderer = new GlStageRenderer("test", view, r -> new AndroidYoStage(r));
        view.setEGLContextClientVersion(2);
        view.setRenderer(renderer);
        player = new GlThreadPlayer(view, renderer, 1080, 1920);
        AndroidSoundManager sounds = new AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound");
        AtomicReference<LandscapeContext> context = new AtomicReference<>();
        AtomicReference<LandscapeLoadTask> task = new AtomicReference<>();
        AtomicReference<ParentTask> preload = new AtomicReference<>();
        player.run(() -> {
            Location2 location = new Location2(Host.getInstance().getModel().getLocationManager(), "test");
            location.select(LocationManager.HOME);
            context.set(new LandscapeContext(renderer, new MomentModel(location, "test"), sounds));
            ParentTask parent = new ParentTask();
            parent.add(CoreView.getThreadInstance().getCoreTexturesRepo().createLoadTask(renderer));
            task.set(LandscapeLoadTaskFactory.build(context.get(), "com.yowindow.ocean"));
            parent.add(task.get());
            preload.set(parent);
            parent.start();
        });
        boolean[] finished = new boolean[1];
        for (long since = System.nanoTime(); !finished[0] && System.nanoTime() - since < 60_000_000_000L; player.frame()) {
            player.run(() -> finished[0] = loading(preload.get()) == 0);
        }
        assertTrue("the ocean loads: " + preload.get().getError(), task.get().isSuccess());
        landscape = (OceanLandscape) task.get().getLandscape();
        player.run(() -> {
            // Liquid water, whose sound plays with the landscape.
            context.get().getLocationInfo().setSeasonId("summer");
            UiManager uiManager = renderer.getStage().getUiManager();
            uiManager.setTheme(new LandscapeUiTheme(uiManager));
            LandscapeHost host = new LandscapeHost(context.get());
            renderer.getStage().addChild(host);
            host.setSize(1080, 1920);
            host.setLandscape(landscape);
            host.setPlay(true);
        });
        water = landscape.waterLayer;
        assertTrue(player.drawUntil(300, () -> water.isInitialized()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void effectSwitchedOffAfterInitLeavesTheShader() throws Exception {
        assertTrue(shaderOf(water).getMacros().contains("SSS"));
        player.run(() -> water.setShowSSS(false));
        player.frame();
        assertFalse(shaderOf(water).getMacros().contains("SSS"));
    }

    @Test
    public void interactiveWaterSwitchedOnAfterInitKeepsDrawing() throws Exception {
        player.run(() -> water.setShowInteractiveWater(true));
        player.frame();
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
            water.parent.removeChild(water);
            landscape.setPlay(false);
            landscape.setPlay(true);
        });
        assertFalse(water.getSoundController().isPlay());
    }

    private static ShaderProgram shaderOf(WaterLayer water) throws ReflectiveOperationException {
        Field shader = GlDisplayObject.class.getDeclaredField("shader");
        shader.setAccessible(true);
        return (ShaderProgram) shader.get(water);
    }

    /**
     * Plays the device's part for the sound pools the ocean's load waits on; how many of the tasks
     * are still running.
     */
    private static int loading(Task2 task) {
        int running = task.isRunning() ? 1 : 0;
        if (task instanceof SoundSetLoader && ((SoundSetLoader) task).getManualDiskLoadTask().isRunning()) {
            SoundSetLoader loader = (SoundSetLoader) task;
            for (String name : loader.getNames()) {
                shadowOf(loader.getPool()).notifyPathLoaded(new File(loader.getTargetDir(), name).getPath(), true);
            }
        }
        Task2 inner = task instanceof TimeoutTask ? ((TimeoutTask) task).getTask()
                : task instanceof BuilderTask ? ((BuilderTask) task).getTarget() : null;
        if (inner != null) {
            running += loading(inner);
        }
        for (Task2 child : new ArrayList<>(task.getChildren())) {
            running += loading(child);
        }
        return running;
    }
}
