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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.landscape.preview.BlurFragment;
import app.landscape.preview.SkyEditorFragment;
import app.obrorio.thumbnail.LandscapeInfoReader;
import appserver.AppServerRule;
import valdero.viewmodel.EraserViewModel;
import yo.app.R;
import yo.host.Host;
import yo.host.prefs.HostPrefs;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.landscape.category.CategoryItemsViewModel;
import yo.host.ui.landscape.category.LandscapeCategoryItemsFragment;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.storage.LandscapeItemsController;
import yo.host.ui.landscape.view.CategoryViewItem;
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

    /** The one of the screen's views with the id that is shown (R.id.button: its forward button). */
    private static View findShown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The storage folder the app saves into, and a photo (sky above, land below) as a file Uri. */
    private static Uri preparePhoto(int width, int height) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AYoWindow");
        app.getContentResolver().takePersistableUriPermission(folder,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        HostPrefs.putString("storageYoWindowFolder", folder.toString());

        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(120, 170, 230));
        Paint land = new Paint();
        land.setColor(Color.rgb(60, 120, 40));
        canvas.drawRect(0, height / 2, width, height, land);
        File file = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Lets the main looper's clock move on until the condition holds; false after two minutes. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(5);
        }
        return true;
    }

    private static Fragment screen(ValdeRoActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.valdero_fragment_container);
    }

    /**
     * Presses the screen's shown button with the given id (a screen ignores it until its photo is
     * there) until the editor leaves that screen, saves or finishes.
     */
    private void press(ValdeRoActivity activity, int id) throws Exception {
        Fragment current = screen(activity);
        EraserViewModel model = ViewModelProviders.of(activity).get(EraserViewModel.class);
        assertTrue(waitFor(() -> {
            if (screen(activity) != current || model.isSaving() || activity.isFinishing()) {
                return true;
            }
            startGl(current.requireView());
            View button = findShown(current.requireView(), id);
            if (button != null) {
                button.performClick();
            }
            return false;
        }));
    }

    /** Forward through the screens to the save; true once the editor has finished. */
    private boolean forwardToSave(ValdeRoActivity activity) throws Exception {
        EraserViewModel model = ViewModelProviders.of(activity).get(EraserViewModel.class);
        while (!model.isSaving() && !activity.isFinishing()) {
            press(activity, R.id.button);
        }
        return waitFor(activity::isFinishing);
    }

    @Test
    public void newPhotoBecomesASavedLandscape() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainScreen main = new MainScreen(server.stub);
        assertTrue(main.drawUntil(() -> main.fragment.isAppReady()));
        main.fragment.openValdeRo(preparePhoto(400, 300));
        Intent intent = shadowOf(main.activity()).getNextStartedActivityForResult().intent;
        ActivityController<ValdeRoActivity> controller = Robolectric.buildActivity(ValdeRoActivity.class, intent).setup();
        ValdeRoActivity activity = controller.get();

        assertTrue(forwardToSave(activity));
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

    /**
     * The sky editor's "Sky edge" opens the blur step; the outline the user drags there is the
     * mask blur of the saved landscape (its manifest's, which the landscape applies to the mask).
     * The photo is larger than the screen, as a camera's is: the editor works on a reduced copy.
     */
    @Test
    public void skyEdgeBlurIsSavedWithTheLandscape() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValdeRoActivity.class)
                .setAction(ValdeRoActivity.ACTION_OPEN_NEW_PHOTO).setData(preparePhoto(1600, 1200))
                .putExtra("param_remove_source", false);
        ValdeRoActivity activity = Robolectric.buildActivity(ValdeRoActivity.class, intent).setup().get();
        while (!(screen(activity) instanceof SkyEditorFragment)) {
            press(activity, R.id.button);
        }
        press(activity, R.id.outline_button);
        Fragment blur = screen(activity);
        assertTrue(blur instanceof BlurFragment);
        View[] outline = new View[1];
        assertTrue(waitFor(() -> {
            startGl(blur.requireView());
            outline[0] = findShown(blur.requireView(), R.id.outline);
            return outline[0] != null && outline[0].getWidth() > 0 && !activity.getProgressView().isShown();
        }));
        assertEquals("Sky edge", ((TextView) blur.requireView().findViewById(R.id.title)).getText().toString());

        // The user drags the outline from its start to the middle of the track.
        Slider slider = (Slider) outline[0];
        long time = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, slider.getWidth() / 2f, y, 0));
        float value = slider.getValue();
        assertTrue(value > 0.2f);
        press(activity, R.id.right_button);
        assertTrue(forwardToSave(activity));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        LandscapeInfo saved = new LandscapeInfoReader().load(shadowOf(activity).getResultIntent().getData().toString());
        assertEquals(value, saved.getManifest().getDefaultView().getMaskBlurRadius(), 0.001f);
        assertTrue(saved.getManifest().getDefaultView().getMaskBlurScale() > 0);
    }

    /**
     * The user's own landscape on its row in the organizer's "My landscapes" list: Share sends its
     * file; Properties opens the editor on the properties screen and Done saves the new name; back
     * in the list, the row's old thumbnail is dropped for one of the saved landscape.
     */
    @Test
    public void ownLandscapeIsSharedAndEditedFromTheOrganizer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        preparePhoto(4, 3); // for its storage folder
        File file = new File(new PhotoLandscapeHelper(app).getDirPath(PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES), "Lake.yla");
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        try (java.io.InputStream in = new java.net.URL(server.stub.getUrl() + "/l/1104/landscape.yla").openStream()) {
            java.nio.file.Files.copy(in, file.toPath());
        }
        MainScreen main = new MainScreen(server.stub);
        assertTrue(main.drawUntil(() -> main.fragment.isAppReady()));
        LandscapeOrganizerFragment organizer = main.openLandscapeOrganizer();
        LandscapeOrganizerViewModel organizerModel = new ViewModelProvider(organizer).get(LandscapeOrganizerViewModel.class);
        int[] row = {-1};
        assertTrue(main.drawUntil(() -> {
            List<CategoryViewItem> categories = organizerModel.getCategories().getValue();
            for (int i = 0; categories != null && i < categories.size(); i++) {
                if ("author".equals(categories.get(i).id) && !categories.get(i).items.isEmpty()) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        }));
        LandscapeCategoryItemsFragment category = main.openCategory(organizer, row[0]);
        CategoryItemsViewModel model = new ViewModelProvider(category).get(CategoryItemsViewModel.class);
        RecyclerView list = category.requireView().findViewById(R.id.list);
        assertTrue(main.drawUntil(() -> list.getChildCount() == 1 && model.getItemsLiveData().getValue().get(0).landscapeInfo != null));
        // The row's thumbnail as it was before the edit.
        File thumbnail = new File(model.getItemsLiveData().getValue().get(0).thumbnailUrl.replace("file://", ""));
        assertTrue(thumbnail.getParentFile().isDirectory() || thumbnail.getParentFile().mkdirs());
        java.nio.file.Files.write(thumbnail.toPath(), new byte[0]);

        // Share sends the landscape's file, readable by the app the user shares with.
        assertTrue(list.getChildAt(0).performLongClick());
        model.getItemsController().getCategoryController().onActionClick(LandscapeItemsController.ACTION_SHARE);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main.activity()).getNextStartedActivityForResult().intent;
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (java.io.InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertEquals(file.length(), in.readAllBytes().length);
        }
        shadowOf(main.activity()).receiveResult(chooser, Activity.RESULT_OK, null);

        assertTrue(list.getChildAt(0).performLongClick());
        model.getItemsController().getCategoryController().onActionClick(LandscapeItemsController.ACTION_PROPERTIES);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main.activity()).getNextStartedActivityForResult().intent;

        ValdeRoActivity activity = Robolectric.buildActivity(ValdeRoActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> screen(activity) != null && screen(activity).getView() != null
                && ((TextView) screen(activity).requireView().findViewById(R.id.name_edit)).length() > 0));
        ((TextView) screen(activity).requireView().findViewById(R.id.name_edit)).setText("Lake at dawn");
        press(activity, R.id.button);
        assertTrue(waitFor(activity::isFinishing));

        shadowOf(main.activity()).receiveResult(intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertTrue(main.drawUntil(() -> !thumbnail.isFile() || thumbnail.length() > 0));
    }
}
