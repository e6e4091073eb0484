/*
 * Tests how the landscape organizer hands a result back to the main screen. One test waits for the
 * "native" category row, taps the third landscape in its horizontal strip, and checks that the
 * organizer closes. It then checks that the location's stored landscape id changed and that the
 * main screen's view ends up showing that landscape. The other test stops the activity and hands
 * the organizer controller a cancelled result. The result stays pending until the activity is
 * started and resumed again, and is applied then, which closes the organizer.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServerRule;
import yo.activity.OrganizerController;
import yo.app.R;
import yo.host.Host;
import yo.lib.gl.stage.landscape.Landscape;
import yo.host.ui.weather.MainScreen;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.organizer.model.LandscapeExtras;
import yo.host.ui.landscape.view.CategoryViewItem;

/**
 * The landscape organizer as the main screen's "Landscape" menu item opens it: a tap on a built-in
 * landscape closes the organizer and makes that landscape the shown location's landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizerPickTest {
    /**
     * Supplies the stub server that MainScreen is built on.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void pickedLandscapeBecomesTheLocationsLandscape() throws Exception {
        MainScreen screen = new MainScreen(server.stub);
        assertTrue(screen.drawUntil(() -> screen.fragment.isAppReady()));
        String locationId = screen.fragment.getApp().getModel().getLocation().getId();
        // The location must not already use Town, or the later equality check would pass without
        // any pick.
        assertNotEquals("com.yowindow.town", Host.getInstance().getDataStore().getLandscapeId(locationId));

        LandscapeOrganizerFragment organizer = screen.openLandscapeOrganizer();
        RecyclerView list = organizer.requireView().findViewById(R.id.list);
        int row = -1;
        // Polls up to 300 times with 20 ms sleeps, about six seconds, and stops as soon as the
        // "native" row is found.
        for (int i = 0; i < 300 && row < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            List<CategoryViewItem> categories = organizerCategories(organizer);
            for (int j = 0; categories != null && j < categories.size(); j++) {
                if (categories.get(j).id.equals("native")) row = j;
            }
        }
        // Scrolling binds the row; findViewHolderForAdapterPosition returns null for a row that is
        // not laid out.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        // Each category row holds its own horizontal list of landscapes with id images.
        RecyclerView strip = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.images);
        // Town, the third built-in landscape (Ocean's load waits on the device's sound pool).
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The result is checked on the next line rather than here.
        screen.drawUntil(() -> !organizer.isVisible());

        assertTrue(!organizer.isVisible());
        // The pick is stored per location in the host's data store.
        assertEquals("com.yowindow.town", Host.getInstance().getDataStore().getLandscapeId(locationId));
        // The main screen loads the picked landscape (its art comes from the server stand-in).
        boolean shown = false;
        // Loading the landscape can outlast one drawUntil, so up to ten rounds are allowed.
        for (int i = 0; i < 10 && !shown; i++) {
            shown = screen.drawUntil(() -> {
                Landscape landscape = screen.fragment.getApp().getView().screen.getLandscape();
                return landscape != null && landscape.getInfo() != null && "com.yowindow.town".equals(landscape.getInfo().getId());
            });
        }
        assertTrue(shown);
    }

    @Test
    public void aResultWhileTheStateIsSavedWaitsAndIsAppliedLater() throws Exception {
        MainScreen screen = new MainScreen(server.stub);
        assertTrue(screen.drawUntil(() -> screen.fragment.isAppReady()));
        LandscapeOrganizerFragment organizer = screen.openLandscapeOrganizer();
        // The organizer must be on screen before the pending result can close it.
        assertTrue(screen.drawUntil(organizer::isVisible));
        OrganizerController organizers = screen.fragment.getOrganizerController();
        LandscapeExtras cancelled = new LandscapeExtras();
        // An index of RESULT_CANCELLED marks a result that only closes the organizer.
        cancelled.index = LandscapeOrganizerViewModel.RESULT_CANCELLED;

        // After pause and stop the activity's state is saved, and applying a result is deferred.
        screen.controller.pause().stop();
        organizers.setPendingResult(cancelled);
        organizers.applyPendingResult();
        // assertSame checks that the very object set is still held, not a copy.
        assertSame("kept for later", cancelled, organizers.getPendingResult());

        // Once started and resumed, the same call applies the result and clears it.
        screen.controller.start().resume();
        organizers.applyPendingResult();
        assertNull(organizers.getPendingResult());
        assertTrue(screen.drawUntil(() -> !organizer.isVisible()));
    }

    /**
     * Categories currently posted by the organizer's view model, or null before the first post.
     */
    private static List<CategoryViewItem> organizerCategories(LandscapeOrganizerFragment organizer) {
        return new androidx.lifecycle.ViewModelProvider(organizer)
                .get(yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel.class).getCategories().getValue();
    }
}
