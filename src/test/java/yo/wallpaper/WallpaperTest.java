package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.service.wallpaper.WallpaperService;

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

/**
 * The live wallpaper: the service creates its engine, which holds its GL view and follows the
 * home-screen scroll offset. (Its model, on the GL thread, is made once the surface exists: see
 * the report.)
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
}
