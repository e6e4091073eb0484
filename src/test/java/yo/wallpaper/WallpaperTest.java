package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.service.wallpaper.WallpaperService;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;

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
import yo.activity.GlThreadPlayer;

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
        // The wallpaper starts in a fresh process: the engine has the host load.
        server = AppServerStub.start(0);
        ServerUrlPrefs.setServerUrl(server.getUrl());
    }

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

    @Test
    public void engineLoadsTheLandscapeAndDrawsFrames() throws Exception {
        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        Wallpaper.WallpaperEngine wallpaper = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        attach(wallpaper);
        wallpaper.onCreate(wallpaper.getSurfaceHolder());
        Field rendererField = Wallpaper.WallpaperEngine.class.getDeclaredField("renderer");
        rendererField.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) rendererField.get(wallpaper);

        // The surface comes: the engine starts loading the landscape picked for home.
        GlThreadPlayer gl = new GlThreadPlayer(wallpaper.getSurfaceView(), renderer, 1080, 1920);
        for (int frame = 0; frame < 600 && !wallpaper.started; frame++) {
            gl.frame();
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
            gl.frame();
        }
        wallpaper.onDestroy();
    }
}
