package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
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
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.category.CategoryItemsViewModel;
import yo.host.ui.landscape.category.LandscapeCategoryItemsFragment;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.host.ui.weather.MainScreen;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * The storage folder (scoped storage, SDK 35): the organizer asks for it when a .yla file is to be
 * imported; the user picks, in the system's folder picker, a folder that already holds
 * YoWindow/my/Lake.yla. Opened again, the organizer's "My landscapes" lists that landscape, its full
 * list shows it with its info, and picked it loads on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageFolderTest {
    @Rule
    public final AppServerRule server = new AppServerRule();
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void chosenFoldersLandscapesAreListedAndOneLoads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = temp.newFolder("Documents");
        File my = new File(folder, "YoWindow/my");
        assertTrue(my.mkdirs());
        try (InputStream in = new URL(server.stub.getUrl() + "/l/1104/landscape.yla").openStream()) {
            Files.copy(in, new File(my, "Lake.yla").toPath());
        }
        File picked = new File(app.getCacheDir(), "Hill.yla");
        Files.copy(new File(my, "Lake.yla").toPath(), picked.toPath());
        Uri tree = FolderDocumentsProvider.serve(folder);

        MainScreen screen = new MainScreen(server.stub);
        assertTrue(screen.drawUntil(() -> screen.fragment.isAppReady()));
        LandscapeOrganizerFragment organizer = screen.openLandscapeOrganizer();
        LandscapeOrganizerViewModel model = new ViewModelProvider(organizer).get(LandscapeOrganizerViewModel.class);
        ShadowActivity activity = shadowOf(screen.activity());
        model.onBrowseClick();
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app, "yo.app.fileprovider", picked)));
        shadowOf(Looper.getMainLooper()).idle();
        // No storage folder yet: the explanation, "Next", then the system's folder picker.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent folderPick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderPick.getAction());
        activity.receiveResult(folderPick, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(Host.getInstance().getModel().getLandscapeStorage().isStorageAccessible());
        assertTrue(screen.drawUntil(() -> model.getImportController().getImportedUri().getValue() != null));

        // Closed with Back and opened again, the organizer lists the folder's landscape under "My landscapes".
        screen.activity().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(organizer == screen.openLandscapeOrganizer());
        // The main screen waits under it again (the result of the Back is not applied once more).
        assertTrue(screen.fragment.getApp().hasNativeWindow());
        assertTrue(screen.drawUntil(() -> organizer.isVisible() && authorItems(model).size() == 1));
        String landscapeId = authorItems(model).get(0).landscapeId;
        assertEquals("content://" + FolderDocumentsProvider.AUTHORITY + "/tree/root/document/root%2FYoWindow%2Fmy%2FLake.yla", landscapeId);

        // The category's full list shows it with its info.
        RecyclerView rows = organizer.requireView().findViewById(R.id.list);
        int row = model.getCategories().getValue().indexOf(model.getCategoryStore().getCategory("author"));
        LandscapeCategoryItemsFragment category = screen.openCategory(organizer, row);
        CategoryItemsViewModel items = new ViewModelProvider(category).get(CategoryItemsViewModel.class);
        RecyclerView list = category.requireView().findViewById(R.id.list);
        assertTrue(screen.drawUntil(() -> list.getChildCount() == 1 && items.getItemsLiveData().getValue().get(0).landscapeInfo != null));
        LandscapeItem item = items.getItemsLiveData().getValue().get(0);
        assertEquals("Lake", item.title);
        assertEquals(landscapeId, item.landscapeInfo.getId());
        String name = item.landscapeInfo.getManifest().getName();

        // Back to the organizer; the landscape picked there loads on the main screen.
        screen.activity().onBackPressed();
        assertTrue(screen.drawUntil(() -> organizer.getChildFragmentManager().findFragmentById(R.id.landscape_categories_fragment) == null));
        // The user scrolls down to "My landscapes" where the list leaves it below the screen's edge.
        rows.scrollToPosition(row);
        RecyclerView[] strip = new RecyclerView[1];
        assertTrue(screen.drawUntil(() -> {
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(row);
            strip[0] = holder == null ? null : holder.itemView.findViewById(R.id.images);
            // A strip measured before its landscape came can keep its empty size here: it is laid out again.
            if (strip[0] != null && strip[0].findViewHolderForAdapterPosition(0) == null) {
                strip[0].requestLayout();
            }
            return strip[0] != null && strip[0].findViewHolderForAdapterPosition(0) != null;
        }));
        strip[0].findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(screen.drawUntil(() -> !organizer.isVisible()));
        String locationId = screen.fragment.getApp().getModel().getLocation().getId();
        assertEquals(landscapeId, Host.getInstance().getDataStore().getLandscapeId(locationId));
        boolean shown = false;
        for (int i = 0; i < 10 && !shown; i++) {
            shown = screen.drawUntil(() -> {
                Landscape landscape = screen.fragment.getApp().getView().screen.getLandscape();
                return landscape != null && landscape.getInfo() != null && landscapeId.equals(landscape.getInfo().getId());
            });
        }
        assertTrue(shown);
        assertEquals(name, screen.fragment.getApp().getView().screen.getLandscape().getInfo().getManifest().getName());
    }

    private static List<LandscapeItem> authorItems(LandscapeOrganizerViewModel model) {
        CategoryViewItem category = model.getCategoryStore().getCategory("author");
        return category == null ? java.util.Collections.emptyList() : category.items;
    }
}
