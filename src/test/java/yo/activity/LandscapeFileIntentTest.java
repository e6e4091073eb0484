/*
 * Robolectric test for opening a landscape file from another app. The test serves the file through
 * its own content provider, starts MainActivity with a VIEW intent for it, and answers the storage
 * dialog and the folder picker. It then checks that the imported copy is selected and drawn. The
 * file's bytes are fetched from the app server stub in setUp and kept in a static field, because
 * the provider Robolectric instantiates reads them from there. The final checks compare the shown
 * landscape's manifest name with the server's manifest, and the imported file's bytes with the
 * originals.
 */
package yo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServerRule;
import rs.lib.mp.json.JsonUtils;
import yo.app.App;
import yo.app.R;
import yo.lib.gl.stage.landscape.Landscape;
import yo.host.TestYoWindowApplication;

/**
 * A landscape file (.yla) opened from a file manager (VIEW intent with its content uri): the app
 * asks for the storage folder once (scoped storage), copies the file into its imported landscapes,
 * selects it for the location and shows it on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeFileIntentTest {
    /**
     * Served by FilesProvider, which setUp registers under this uri's authority.
     */
    static final Uri FILE = Uri.parse("content://yo.test.files/Mountain.yla");
    /**
     * Static because Robolectric, not the test, creates the provider; it must be set before the
     * provider's first query or open.
     */
    static byte[] bytes;
    @Rule
    public final AppServerRule server = new AppServerRule();

    /** The file manager's provider: the file's name and its bytes. */
    public static class FilesProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/yowindow"; }
        /**
         * Returns a single row with the display name and size, whatever uri or projection is asked
         * for.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {"Mountain.yla", bytes.length});
            return cursor;
        }
        /**
         * Each call writes the bytes to a new temp file and opens it read-only, so every reader
         * starts from the first byte.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = File.createTempFile("Mountain", ".yla");
                file.deleteOnExit();
                Files.write(file.toPath(), bytes);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        /**
         * The remaining write operations do nothing; the app only reads this provider.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A landscape file as the landscape server makes them: manifest, photo and mask.
        try (InputStream in = new URL(server.stub.getUrl() + "/l/1104/landscape.yla").openStream()) {
            bytes = in.readAllBytes();
        }
        // Registered after the bytes have been loaded, because the provider reads them.
        Robolectric.setupContentProvider(FilesProvider.class, "yo.test.files");
    }

    @Test
    public void landscapeFileIsImportedAndShown() throws Exception {
        String name;
        try (InputStream in = new URL(server.stub.getUrl() + "/l/1104/landscape.ywlj").openStream()) {
            // Parsed and written back to text; the final name check searches this text for the
            // shown landscape's name.
            name = JsonUtils.INSTANCE.parse(new String(in.readAllBytes(), "UTF-8")).toString();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FILE, "application/yowindow");
        // Fails unless a screen's intent filter accepts this uri and type, and sets that screen as
        // the intent's target.
        IncomingIntentTest.route(intent);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestYoWindowApplication.awaitHostLoad();
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
        GlThreadPlayer gl = new GlThreadPlayer(activity.getWindow().getDecorView());
        assertTrue(gl.drawUntil(600, main::isAppReady));

        // Scoped storage: the app explains, then asks for its storage folder.
        gl.drawUntil(100, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run, so the folder picker's start is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(picker);
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AYoWindow");
        // The granted folder comes back as a tree uri in the result's data, as a document picker
        // returns it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder));

        // The imported copy is selected for the location and its landscape is the one shown.
        App app = main.getApp();
        // One-slot arrays carry values out of the lambdas: selected holds the location's landscape
        // id, shown holds the drawn landscape's id and manifest name.
        String[] selected = new String[1];
        String[] shown = new String[2];
        assertTrue(gl.drawUntil(600, () -> {
            selected[0] = app.getModel().getLocation().getLandscapeId();
            // Keeps waiting until the location's landscape is an imported file, whose id ends in
            // .yla.
            if (selected[0] == null || !selected[0].endsWith(".yla")) return false;
            try {
                // The drawn landscape is read on the GL thread through gl.run.
                gl.run(() -> {
                    Landscape landscape = app.getView().screen.getLandscape();
                    // Null while no landscape or no info is loaded yet, which keeps the wait
                    // going.
                    shown[0] = landscape == null || landscape.getInfo() == null ? null : landscape.getInfo().getId();
                    shown[1] = shown[0] == null ? null : landscape.getInfo().getManifest().getName();
                });
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // True only once the drawn landscape is the one selected for the location.
            return selected[0].equals(shown[0]);
        }));
        assertTrue(name, name.contains("\"name\":\"" + shown[1] + "\""));
        // The selected id is a uri whose path is the imported copy on disk.
        File imported = new File(Uri.parse(selected[0]).getPath());
        assertTrue(imported.getName(), imported.getName().startsWith("Mountain"));
        // The copy must match the served file byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(imported.toPath()));
    }
}
