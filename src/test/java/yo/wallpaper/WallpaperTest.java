package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServerStub;
import yo.host.Host;
import yo.host.prefs.ServerUrlPrefs;
import yo.lib.mp.model.location.LocationManager;

/**
 * The live wallpaper: the service creates its engine, which holds its GL view and follows the
 * home-screen scroll offset; once its surface exists (the GL thread's part is played here) it
 * loads the landscape for the home location (its model follows "#home") and draws frames.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AppServerStub.start(0);
        Host.getInstance().startLoad(null);
        for (int i = 0; i < 500 && !Host.getInstance().isLoadFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ServerUrlPrefs.setServerUrl(server.getUrl());
    }

    /**
     * The system attaches an engine (its IWallpaperEngine wrapper, which tells preview mode) before
     * onCreate; Robolectric does not, so a bare wrapper (not a preview) is set here.
     */
    private static void attach(WallpaperService.Engine engine) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Field wrapperField = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        wrapperField.setAccessible(true);
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperField.getType());
        wrapperField.set(engine, wrapper);
    }

    @After
    public void tearDown() {
        server.stop();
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
     * Runs the call on the view's own GL thread (as the system's GL thread calls the renderer) and
     * waits for it, running the main looper meanwhile; false when it did not run within 10 s.
     */
    private static boolean onGlThread(GLSurfaceView view, Runnable call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                call.run();
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            } finally {
                done.countDown();
            }
        });
        for (int i = 0; i < 2000; i++) {
            if (done.await(5, TimeUnit.MILLISECONDS)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }

    @Test
    public void engineLoadsTheLandscapeAndDrawsFrames() throws Exception {
        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        Wallpaper.WallpaperEngine wallpaper = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        attach(wallpaper);
        wallpaper.onCreate(wallpaper.getSurfaceHolder());
        GLSurfaceView view = wallpaper.getSurfaceView();
        Field rendererField = Wallpaper.WallpaperEngine.class.getDeclaredField("renderer");
        rendererField.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) rendererField.get(wallpaper);

        // The surface comes: the engine starts loading the landscape picked for home.
        assertTrue(onGlThread(view, () -> renderer.onSurfaceCreated(null, null)));
        assertTrue(onGlThread(view, () -> renderer.onSurfaceChanged(null, 1080, 1920)));
        for (int frame = 0; frame < 600 && !wallpaper.started; frame++) {
            assertTrue("the GL thread stopped", onGlThread(view, () -> renderer.onDrawFrame(null)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
        assertTrue("the landscape was not attached", wallpaper.started);
        assertNotNull(wallpaper.getView().getLandscapeController());
        // Its model follows home.
        assertEquals(LocationManager.HOME, wallpaper.getModel().getLocation().getId());
        assertEquals(Host.getInstance().getModel().getLocationManager().resolveId(LocationManager.HOME),
                wallpaper.getModel().getLocation().getResolvedId());
        // It keeps drawing, and scrolling the home screen pans the landscape.
        wallpaper.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        for (int frame = 0; frame < 10; frame++) {
            assertTrue("the GL thread stopped", onGlThread(view, () -> renderer.onDrawFrame(null)));
        }
        wallpaper.onDestroy();
    }
}
