package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.service.wallpaper.WallpaperService;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServerRule;
import rs.lib.mp.task.Task2;
import yo.host.Host;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.mp.model.location.LocationManager;
import yo.activity.GlThreadPlayer;

/**
 * The live wallpaper: the service creates its engine, which holds its GL view and follows the
 * home-screen scroll offset; once its surface exists (the GL thread's part is played here) it
 * loads the landscape for the home location (its model follows "#home") and draws frames.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /** The wallpaper starts in a fresh process: the engine has the host load. */
    @Rule
    public final AppServerRule server = new AppServerRule();

    /**
     * The system attaches an engine (its IWallpaperEngine wrapper, which tells preview mode) before
     * onCreate; Robolectric does not, so a bare wrapper (not a preview) is set here.
     */
    static void attach(WallpaperService.Engine engine) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Field wrapperField = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        wrapperField.setAccessible(true);
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperField.getType());
        wrapperField.set(engine, wrapper);
    }

    @Test
    public void serviceCreatesItsEngineForTheHomeLocation() throws Exception {
        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        assertTrue(engine instanceof Wallpaper.WallpaperEngine);
        Wallpaper.WallpaperEngine wallpaper = (Wallpaper.WallpaperEngine) engine;
        attach(wallpaper);

        wallpaper.onCreate(wallpaper.getSurfaceHolder());
        assertNotNull(wallpaper.getView());
        assertNotNull(wallpaper.getSurfaceView());

        // Home-screen scrolling: the pan follows the offset (0 = left page, 1 = right page).
        wallpaper.onOffsetsChanged(0.25f, 0f, 0.25f, 0f, 0, 0);
        assertEquals(0.25f, wallpaper.getOffset(), 0f);
        wallpaper.onDestroy();
    }

    /**
     * The engine created and attached as the system does it; its surface comes, and the engine
     * loads the landscape picked for home: frames until it is attached.
     */
    public static GlThreadPlayer start(Wallpaper.WallpaperEngine wallpaper) throws Exception {
        attach(wallpaper);
        wallpaper.onCreate(wallpaper.getSurfaceHolder());
        Field rendererField = Wallpaper.WallpaperEngine.class.getDeclaredField("renderer");
        rendererField.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) rendererField.get(wallpaper);
        GlThreadPlayer gl = new GlThreadPlayer(wallpaper.getSurfaceView(), renderer, 1080, 1920);
        Field loadField = Wallpaper.WallpaperEngine.class.getDeclaredField("loadTask");
        loadField.setAccessible(true);
        // Frames until it is attached; gives up only when the host's load and the landscape's
        // (their running tasks) have stayed the same for some 30 s.
        int pending = -1;
        for (long since = System.nanoTime(); !wallpaper.started && System.nanoTime() - since < 30_000_000_000L; ) {
            gl.frame();
            Thread.sleep(16);
            int[] loading = {running(Host.getInstance().getLoadTask()) * 1000};
            Task2 load = (Task2) loadField.get(wallpaper);
            gl.run(() -> loading[0] += running(load));
            if (loading[0] != pending) {
                pending = loading[0];
                since = System.nanoTime();
            }
        }
        assertTrue("the landscape was not attached", wallpaper.started);
        return gl;
    }

    /** The task and its children still running (none for no task). */
    private static int running(Task2 task) {
        if (task == null) return 0;
        int count = task.isRunning() ? 1 : 0;
        for (Task2 child : new ArrayList<>(task.getChildren())) count += running(child);
        return count;
    }

    /** The system's visibility change: the engine reports it (isVisible), then is told. */
    static void show(WallpaperService.Engine engine, boolean visible) throws Exception {
        Field reported = WallpaperService.Engine.class.getDeclaredField("mReportedVisible");
        reported.setAccessible(true);
        reported.set(engine, visible);
        engine.onVisibilityChanged(visible);
    }

    @Test
    public void engineLoadsTheLandscapeAndDrawsFrames() throws Exception {
        Wallpaper.WallpaperEngine wallpaper = (Wallpaper.WallpaperEngine) Robolectric.setupService(Wallpaper.class).onCreateEngine();
        GlThreadPlayer gl = start(wallpaper);
        assertNotNull(wallpaper.getView().getLandscapeController());
        // Its model follows home.
        assertEquals(LocationManager.HOME, wallpaper.getModel().getLocation().getId());
        assertEquals(Host.getInstance().getModel().getLocationManager().resolveId(LocationManager.HOME),
                wallpaper.getModel().getLocation().getResolvedId());
        // Loaded while not shown, the landscape waits paused; shown it plays, hidden it pauses.
        LandscapeHost host = wallpaper.getView().getLandscapeController().getHost();
        assertFalse(host.isPlay());
        show(wallpaper, true);
        assertTrue(gl.drawUntil(300, host::isPlay));
        show(wallpaper, false);
        assertTrue(gl.drawUntil(300, () -> !host.isPlay()));
        // It keeps drawing, and scrolling the home screen pans the landscape.
        wallpaper.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        for (int frame = 0; frame < 10; frame++) {
            gl.frame();
        }
        wallpaper.onDestroy();
    }
}
