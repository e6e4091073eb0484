package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServerRule;
import rs.lib.mp.time.Clock;
import yo.app.R;
import yo.host.prefs.HostPrefs;
import yo.host.ui.location.LocationScreens;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.weather.MainScreen;
import yo.host.worker.CheckNewLandscapesWorker;
import yo.host.worker.CheckShowcaseVersionWorker;
import yo.lib.model.landscape.LoadShowcaseTask;

/**
 * A group the server adds to its showcase is new: the showcase worker, run as WorkManager runs
 * it, stores it and queues the new-landscapes check, which makes the new-landscapes notification
 * pending; the organizer, opened as the main screen's "Landscape" item opens it, lists the group
 * first among the server's groups with the "new" badge; once the group is opened it is new no more.
 */
@RunWith(RobolectricTestRunner.class)
public class NewLandscapesTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @After
    public void tearDown() {
        Clock.setTime(0);
    }

    @Test
    public void aGroupTheServerAddsIsNewInTheOrganizerUntilOpened() throws Exception {
        MainScreen screen = new MainScreen(server.stub);
        assertTrue(screen.drawUntil(() -> screen.fragment.isAppReady()));
        // An install of the showcase's version (the build has no version code: 0, an older one).
        LoadShowcaseTask.ourInstallVersionCode = LoadShowcaseTask.ourShowcaseIntroductionVersionCode;
        assertEquals(ListenableWorker.Result.success(), LocationScreens.runWorker(CheckShowcaseVersionWorker.class.getName(), Data.EMPTY));

        // A week later the server's showcase has a group more.
        long later = System.currentTimeMillis() + 7 * 24 * 3600000L;
        Clock.setTime(later);
        server.stub.setFixedTime(later);
        server.stub.addShowcaseGroup("Winter");
        assertEquals(ListenableWorker.Result.success(), LocationScreens.runWorker(CheckShowcaseVersionWorker.class.getName(), Data.EMPTY));
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("show_whats_new").get().isEmpty());
        assertEquals(ListenableWorker.Result.success(), LocationScreens.runWorker(CheckNewLandscapesWorker.class.getName(), Data.EMPTY));
        assertTrue(HostPrefs.getBool("new_landscapes_notification_pending", false));

        LandscapeOrganizerFragment organizer = screen.openLandscapeOrganizer();
        List<CategoryViewItem> categories = awaitCategory(organizer, "7");
        int winter = indexOf(categories, "7");
        assertTrue(winter < indexOf(categories, "1"));
        View row = row(organizer, winter);
        assertEquals("Winter", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_new).getVisibility());
        assertEquals(View.GONE, row(organizer, indexOf(categories, "1")).findViewById(R.id.iv_new).getVisibility());

        // The user opens the group, goes back to the main screen and opens the organizer again.
        screen.openCategory(organizer, winter);
        for (int i = 0; i < 2; i++) {
            screen.activity().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.drawUntil(() -> !organizer.isVisible()));
        assertFalse("back closes the organizer, not the app", screen.activity().isFinishing());
        LandscapeOrganizerFragment again = screen.openLandscapeOrganizer();
        categories = awaitCategory(again, "7");
        winter = indexOf(categories, "7");
        assertEquals(View.GONE, row(again, winter).findViewById(R.id.iv_new).getVisibility());
    }

    private static List<CategoryViewItem> awaitCategory(LandscapeOrganizerFragment organizer, String id) throws InterruptedException {
        LandscapeOrganizerViewModel model = new ViewModelProvider(organizer).get(LandscapeOrganizerViewModel.class);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<CategoryViewItem> categories = model.getCategories().getValue();
            if (organizer.isVisible() && categories != null && indexOf(categories, id) >= 0 && !model.getCategoryStore().isShowcaseLoading()) {
                return categories;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no category " + id);
    }

    private static int indexOf(List<CategoryViewItem> categories, String id) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    private static View row(LandscapeOrganizerFragment organizer, int position) {
        RecyclerView list = organizer.requireView().findViewById(R.id.list);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
