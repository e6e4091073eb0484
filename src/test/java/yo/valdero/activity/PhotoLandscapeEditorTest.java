package yo.valdero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.obrorio.thumbnail.LandscapeInfoReader;
import appserver.AppServerRule;
import yo.app.R;
import yo.host.Host;
import yo.host.prefs.HostPrefs;
import yo.host.ui.weather.MainScreen;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.host.TestYoWindowApplication;
import yo.activity.GlThreadPlayer;

/**
 * The photo landscape editor on a new photo, as the organizer's "+" opens it: each screen's
 * forward button is pressed in turn (rotate, sky eraser with the server's sky mask, sky editor,
 * horizon, crop) and the landscape is saved; the editor answers RESULT_OK with the new
 * landscape's id and the main screen that opened it shows the new photo landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoLandscapeEditorTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
    }

    private static void idle(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // The mask is polled after the server's wait time: the main looper's clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private final java.util.Set<android.opengl.GLSurfaceView> started = new java.util.HashSet<>();

    /** Plays the GL thread's start for the preview's GL views, as Android does once their surface exists. */
    private void startGl(View view) throws Exception {
        for (android.opengl.GLSurfaceView gl : GlThreadPlayer.findAll(view)) {
            if (started.add(gl) && GlThreadPlayer.rendererOf(gl) != null) {
                new GlThreadPlayer(gl, 320, 240);
            }
        }
    }

    /** The screen's forward button: the one of its R.id.button views that is shown. */
    private static View findShownButton(View view) {
        if (view.getId() == R.id.button && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShownButton(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void newPhotoBecomesASavedLandscape() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AYoWindow");
        app.getContentResolver().takePersistableUriPermission(folder,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        HostPrefs.putString("storageYoWindowFolder", folder.toString());

        // A photo: sky above, land below.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(120, 170, 230));
        Paint land = new Paint();
        land.setColor(Color.rgb(60, 120, 40));
        canvas.drawRect(0, 150, 400, 300, land);
        File file = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        MainScreen main = new MainScreen(server.stub);
        assertTrue(main.drawUntil(() -> main.fragment.isAppReady()));
        main.fragment.openValdeRo(Uri.fromFile(file));
        Intent intent = shadowOf(main.activity()).getNextStartedActivityForResult().intent;
        ActivityController<ValdeRoActivity> controller = Robolectric.buildActivity(ValdeRoActivity.class, intent).setup();
        ValdeRoActivity activity = controller.get();
        idle(20);
        for (int step = 0; step < 12 && !activity.isFinishing(); step++) {
            Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.valdero_fragment_container);
            startGl(screen.requireView());
            View button = findShownButton(screen.requireView());
            if (button != null) {
                button.performClick();
            }
            idle(100);
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String landscapeId = shadowOf(activity).getResultIntent().getData().toString();
        // The archive holds the manifest, the photo and the server's sky mask; its thumbnail is cached.
        LandscapeInfo saved = new LandscapeInfoReader().load(landscapeId);
        assertNotNull(saved);
        assertTrue(saved.getManifest().getDefaultView().getWantSky());
        File archive = new File(Uri.parse(landscapeId).getPath());
        try (ZipFile zip = new ZipFile(archive)) {
            assertNotNull(zip.getEntry(LandscapeInfo.MANIFEST_FILE_NAME));
            assertNotNull(zip.getEntry(LandscapeInfo.PHOTO_FILE_NAME));
            assertNotNull(zip.getEntry(LandscapeInfo.MASK_FILE_NAME));
        }
        assertTrue(new PhotoLandscapeHelper(app).getThumbnailFile(saved).isFile());

        // The editor's result reaches the main screen, which opens the saved landscape.
        shadowOf(main.activity()).receiveResult(intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        boolean shown = false;
        for (int i = 0; i < 10 && !shown; i++) {
            shown = main.drawUntil(() -> {
                Landscape landscape = main.fragment.getApp().getView().screen.getLandscape();
                return landscape instanceof PhotoLandscape && landscape.getInfo() != null
                        && landscapeId.equals(landscape.getInfo().getId());
            });
        }
        assertTrue(shown);
    }
}
