/*
 * Runs the removal of a user's landscape file end to end on a Robolectric main screen, plus one
 * reload check on a category list. The two deletion tests share deleteFromCategory, which takes a
 * storage kind and the organizer category id that should list the file. It copies a .yla file from
 * the stub server into that storage's folder, waits for the organizer to list it, and opens the
 * category's full list. It then selects the file there, deletes it through the action bar and the
 * confirmation dialog, and checks the disk, the list, the action mode and the organizer. The
 * helpers at the end read LiveData values and tolerate a list that has not been posted yet.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.ui.landscape.category.CategoryItemsViewModel;
import yo.host.ui.landscape.category.LandscapeCategoryItemsFragment;
import yo.host.ui.landscape.category2.AuthorLandscapeRepository;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.storage.LandscapeItemsController;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.host.ui.weather.MainScreen;
import yo.valdero.core.PhotoLandscapeHelper;

/**
 * Removing one of the user's own landscapes (a photo landscape the editor saved in the app's
 * "my landscapes" folder): the organizer lists it under "My landscapes"; in that category's list a
 * long press selects it, Delete asks, and "Yes" deletes the file and its thumbnail and takes it out
 * of the list and of the organizer's category.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeRemoveTest {
    /**
     * Gives each test the stub server that MainScreen is built on and that serves the landscape
     * file downloaded below.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void deletedPhotoLandscapeLeavesTheDiskAndTheCategory() throws Exception {
        // The photo landscape storage folder must end up under the organizer category with id
        // "author".
        deleteFromCategory(PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES, "author");
    }

    /** An imported .yla landscape, listed under "Recent", is deleted the same way. */
    @Test
    public void deletedImportedLandscapeLeavesTheDiskAndRecent() throws Exception {
        // Files in the imported-files folder are expected under the category with id "recent".
        deleteFromCategory(PhotoLandscapeHelper.STORAGE_IMPORTED_FILES, "recent");
    }

    /** A reload after an edit that leaves the category's list as it was still ends the loading. */
    @Test
    public void editResultWithAnUnchangedListEndsTheLoading() throws Exception {
        MainScreen screen = new MainScreen(server.stub);
        // The organizer is opened only after the app reports ready, as in the other tests.
        assertTrue(screen.drawUntil(() -> screen.fragment.isAppReady()));
        LandscapeOrganizerFragment organizer = screen.openLandscapeOrganizer();
        LandscapeOrganizerViewModel organizerModel = new ViewModelProvider(organizer).get(LandscapeOrganizerViewModel.class);
        // Categories arrive asynchronously, and category() returns null until "native" is posted,
        // so the test polls instead of reading once.
        assertTrue(screen.drawUntil(() -> category(organizerModel, "native") != null));
        // The organizer list shows categories in the same order as the LiveData list, so this
        // index is the row that openCategory clicks.
        int row = organizerModel.getCategories().getValue().indexOf(category(organizerModel, "native"));
        LandscapeCategoryItemsFragment category = screen.openCategory(organizer, row);
        CategoryItemsViewModel model = new ViewModelProvider(category).get(CategoryItemsViewModel.class);
        // At least one bound row guarantees that items(model) has an element 0 for the result
        // intent below.
        assertTrue(screen.drawUntil(() -> ((RecyclerView) category.requireView().findViewById(R.id.list)).getChildCount() > 0));

        // The intent names an existing landscape of the list and flags changes, so the reload it
        // triggers produces the same list as before.
        Intent result = new Intent().setData(Uri.parse(items(model).get(0).landscapeId)).putExtra("extra_has_changes", true);
        model.onActivityResult(7, 10, result);
        // Loading must turn off even though the reloaded list equals the old one.
        assertTrue(screen.drawUntil(() -> !model.getLoadingState().getValue()));
        // A hidden progress view shows that the fragment followed the loading state.
        assertEquals(View.GONE, category.requireView().findViewById(R.id.progress).getVisibility());
    }

    /**
     * Shared body of the deletion tests: storage picks the folder through
     * PhotoLandscapeHelper.getDirPath, and categoryId is the organizer category that must list and
     * then drop the file.
     */
    private void deleteFromCategory(int storage, String categoryId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writing to the landscape folder is checked against this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(new PhotoLandscapeHelper(app).getDirPath(storage));
        // Accepts a folder left from an earlier test or creates it, and fails only if it still
        // cannot exist.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File file = new File(dir, "Lake.yla");
        try (InputStream in = new URL(server.stub.getUrl() + "/l/1104/landscape.yla").openStream()) {
            // REPLACE_EXISTING keeps Files.copy from throwing FileAlreadyExistsException when
            // Lake.yla is already there.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String landscapeId = "file://" + file.getAbsolutePath();

        MainScreen screen = new MainScreen(server.stub);
        assertTrue(screen.drawUntil(() -> screen.fragment.isAppReady()));
        // Scoped storage (SDK 35): the file in the app's own folder is still read by the local repository.
        assertTrue(AuthorLandscapeRepository.INSTANCE.getUseMyLandscapes());
        LandscapeOrganizerFragment organizer = screen.openLandscapeOrganizer();
        LandscapeOrganizerViewModel organizerModel = new ViewModelProvider(organizer).get(LandscapeOrganizerViewModel.class);
        // ids() returns an empty list while the category is missing, so the wait keeps polling
        // until the file is listed.
        assertTrue(screen.drawUntil(() -> ids(organizerModel, categoryId).contains(landscapeId)));

        // The category's title opens its full list.
        int row = organizerModel.getCategories().getValue().indexOf(category(organizerModel, categoryId));
        LandscapeCategoryItemsFragment category = screen.openCategory(organizer, row);
        CategoryItemsViewModel model = new ViewModelProvider(category).get(CategoryItemsViewModel.class);
        RecyclerView list = category.requireView().findViewById(R.id.list);
        // The shown landscape's info is loaded for its row.
        assertTrue(screen.drawUntil(() -> list.getChildCount() == 1 && items(model).get(0).landscapeInfo != null));
        // The list holds only this one file, so element 0 is the copied landscape.
        LandscapeItem item = items(model).get(0);
        assertEquals(landscapeId, item.landscapeId);
        File thumbnail = new File(item.thumbnailUrl.replace("file://", ""));
        assertTrue(thumbnail.getParentFile().isDirectory() || thumbnail.getParentFile().mkdirs());
        // The thumbnail is created if absent, so the later exists() check proves that deleting
        // removed it.
        assertTrue(thumbnail.isFile() || thumbnail.createNewFile());

        // A long press starts selection mode with this row selected.
        assertTrue(list.getChildAt(0).performLongClick());
        // Idling runs the main looper's posted work so that the action mode state reflects the
        // selection.
        shadowOf(Looper.getMainLooper()).idle();
        LandscapeItemsController controller = model.getItemsController();
        assertTrue(controller.getActionModeState().getValue().started);
        assertTrue(controller.getActionModeState().getValue().isEnabled(LandscapeItemsController.ACTION_DELETE));
        // Delete on the selection's action bar, then "Yes".
        controller.getCategoryController().onActionClick(LandscapeItemsController.ACTION_DELETE);
        // The confirmation dialog is shown only after the posted click is handled.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The assertions that follow run without waiting, so the deletion and the list update must
        // be done by the end of this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(thumbnail.exists());
        assertTrue(items(model).isEmpty());
        // Deleting the only selected item also ends selection mode.
        assertFalse(controller.getActionModeState().getValue().started);
        // The organizer's category is updated later than the list, so this check waits through
        // drawing.
        assertTrue(screen.drawUntil(() -> list.getChildCount() == 0 && !ids(organizerModel, categoryId).contains(landscapeId)));
    }

    /**
     * Current value of the category's items, which is null before the first post.
     */
    private static List<LandscapeItem> items(CategoryItemsViewModel model) {
        return model.getItemsLiveData().getValue();
    }

    /**
     * Linear search by id that returns null while categories are unposted or when the id is
     * absent.
     */
    private static CategoryViewItem category(LandscapeOrganizerViewModel model, String id) {
        List<CategoryViewItem> categories = model.getCategories().getValue();
        for (int i = 0; categories != null && i < categories.size(); i++) {
            if (categories.get(i).id.equals(id)) {
                return categories.get(i);
            }
        }
        return null;
    }

    /**
     * Landscape ids of the category's items in list order, or an empty list when the category is
     * missing.
     */
    private static List<String> ids(LandscapeOrganizerViewModel model, String categoryId) {
        List<String> ids = new java.util.ArrayList<>();
        CategoryViewItem category = category(model, categoryId);
        for (int i = 0; category != null && i < category.items.size(); i++) {
            ids.add(category.items.get(i).landscapeId);
        }
        return ids;
    }
}
