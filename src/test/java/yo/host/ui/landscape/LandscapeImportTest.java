/*
 * Opens the landscape organizer for the home location and drives it through its view model and
 * fragment, answering every system picker it launches with receiveResult. The first test downloads
 * a .yla file from the AppServerRule's server into the cache, hands it over as a FileProvider URI,
 * accepts the explanation dialog and returns a folder, then checks that the imported file exists
 * and is listed under "Recent", both at once and after the organizer is built again. The second
 * finds the "author" row, taps its find button, returns a folder and expects a toast. Loading and
 * import are asynchronous, so waitUntil polls while idling the main looper.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.host.TestYoWindowApplication;

/**
 * A .yla landscape file picked with the organizer's "Browse": with no storage folder chosen yet the
 * app explains why it needs one and opens the system's folder picker; once a folder is chosen the
 * file is imported and listed among the recent landscapes, also when the organizer is opened again.
 * "Restore..." of "My landscapes" scans a picked folder for a backup of landscapes.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeImportTest {
    /**
     * Runs the server that the download URL and the organizer's requests go to.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        // Both tests read the location manager through the host, so it has to be loaded before
        // each one.
        TestYoWindowApplication.loadHost();
    }

    /**
     * Up to 500 rounds of 20 ms, about 10 seconds; on timeout it just returns, and the caller's
     * next assert reports the failure.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void pickedYlaFileIsImportedOnceTheStorageFolderIsChosen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The .yla extension is kept on the cached copy; REPLACE_EXISTING lets a rerun overwrite
        // it.
        File file = new File(app.getCacheDir(), "Lake.yla");
        // Fetches the landscape from the server under the /l/1104/landscape.yla path.
        try (InputStream in = new URL(server.stub.getUrl() + "/l/1104/landscape.yla").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = new Intent(app, LandscapeOrganizerActivity.class);
        // The organizer reads which location it serves from the "locationId" extra.
        intent.putExtra("locationId", Host.getInstance().getModel().getLocationManager().getHomeId());
        ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        LandscapeOrganizerActivity activity = controller.get();
        LandscapeOrganizerFragment fragment = (LandscapeOrganizerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        // Asked with the fragment as owner, the provider returns the view model stored for that
        // fragment.
        LandscapeOrganizerViewModel model = new ViewModelProvider(fragment).get(LandscapeOrganizerViewModel.class);

        // "Browse" of the organizer's "+" button: the system's file picker returns the .yla file.
        model.onBrowseClick();
        // The shadow records intents started for a result; this takes the one onBrowseClick
        // started so it can be answered below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Delivers the picked file to the activity's result handling as if the system's picker had
        // returned it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app, "yo.app.fileprovider", file)));
        // Idling runs the result handling, which shows the explanation dialog when no storage
        // folder is set.
        shadowOf(Looper.getMainLooper()).idle();

        // No storage folder yet: the explanation, then the system's folder picker.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the explanation starts the folder picker, whose request is taken here to be
        // answered.
        Intent folderPick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderPick.getAction());
        shadowOf(activity).receiveResult(folderPick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments")));

        // The import runs asynchronously; the imported URI is set once it is done.
        waitUntil(() -> model.getImportController().getImportedUri().getValue() != null);
        Uri imported = model.getImportController().getImportedUri().getValue();
        assertNotNull(imported);
        // The imported URI's path names a real file on disk.
        assertTrue(new File(imported.getPath()).isFile());
        boolean listed = false;
        for (CategoryViewItem category : model.getCategories().getValue()) {
            for (LandscapeItem item : category.items) {
                // Counted only when a "recent" category holds an item whose id equals the imported
                // URI's string form.
                listed |= category.id.equals("recent") && item.landscapeId.equals(imported.toString());
            }
        }
        assertTrue(listed);
        // The first organizer is taken down fully, so the second one below must load "Recent"
        // again from what was saved.
        controller.pause().stop().destroy();

        // Opened again, the organizer loads "Recent" and lists the imported landscape there.
        ActivityController<LandscapeOrganizerActivity> again = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        LandscapeOrganizerViewModel reopened = new ViewModelProvider(again.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_placeholder)).get(LandscapeOrganizerViewModel.class);
        // The reopened organizer fills "Recent" asynchronously, so the id is waited for before the
        // assert.
        waitUntil(() -> recentIds(reopened).contains(imported.toString()));
        assertTrue(recentIds(reopened).contains(imported.toString()));
        again.pause().stop().destroy();
    }

    /**
     * Gathers item ids from every category whose id is "recent"; the loop condition makes other
     * categories add nothing.
     */
    private static List<String> recentIds(LandscapeOrganizerViewModel model) {
        List<String> ids = new java.util.ArrayList<>();
        for (CategoryViewItem category : model.getCategories().getValue()) {
            for (int i = 0; category.id.equals("recent") && i < category.items.size(); i++) {
                ids.add(category.items.get(i).landscapeId);
            }
        }
        return ids;
    }

    @Test
    public void restoreScansThePickedFolder() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class);
        intent.putExtra("locationId", Host.getInstance().getModel().getLocationManager().getHomeId());
        ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        LandscapeOrganizerActivity activity = controller.get();
        LandscapeOrganizerFragment fragment = (LandscapeOrganizerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        LandscapeOrganizerViewModel model = new ViewModelProvider(fragment).get(LandscapeOrganizerViewModel.class);
        // A one-element array, because the lambda below may only capture an effectively final
        // variable yet must record the row.
        int[] row = {-1};
        waitUntil(() -> {
            List<CategoryViewItem> categories = model.getCategories().getValue();
            for (int i = 0; categories != null && i < categories.size(); i++) {
                // Categories are null until the first load; the last "author" match is kept, and
                // -1 means not found yet.
                if (categories.get(i).id.equals("author")) row[0] = i;
            }
            return row[0] >= 0;
        });
        RecyclerView list = fragment.requireView().findViewById(R.id.list);
        // RecyclerView creates a holder only for a laid-out position, so scrolling is repeated,
        // with the looper idled between tries, until the row's holder exists.
        waitUntil(() -> {
            list.scrollToPosition(row[0]);
            return list.findViewHolderForAdapterPosition(row[0]) != null;
        });
        // The row's find button starts the folder picker that is answered below.
        list.findViewHolderForAdapterPosition(row[0]).itemView.findViewById(R.id.find_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent folderPick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderPick.getAction());
        shadowOf(activity).receiveResult(folderPick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackup")));
        // Without a storage folder to restore into, nothing is found.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No landscapes found", ShadowToast.getTextOfLatestToast());
        // The activity is taken down so it does not outlive the test.
        controller.pause().stop().destroy();
    }
}
