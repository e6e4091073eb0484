package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.location.organizer.CategoryItemsViewModel;
import yo.host.ui.location.organizer.LocationSearchFragment;
import yo.host.ui.weather.MainScreen;

/**
 * Back on the panels the main screen shows inside MainActivity: each Back closes the panel on top
 * and leaves the user where they came from, with the app still running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackNavigationTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void backClosesTheOpenPanelOnly() throws Exception {
        MainScreen screen = new MainScreen(server.stub);
        assertTrue(screen.drawUntil(() -> screen.fragment.isAppReady()));
        FragmentManager fm = screen.fragment.getChildFragmentManager();

        // The location search, as the HUD's location button opens it.
        screen.fragment.openLocationSearch();
        assertTrue(screen.drawUntil(() -> isVisible(fm.findFragmentById(R.id.location_search_fragment))));
        LocationSearchFragment search = (LocationSearchFragment) fm.findFragmentById(R.id.location_search_fragment);
        // Without a fixed home it opens on the home search: Back first closes that search.
        assertEquals(CategoryItemsViewModel.STATE_EXPANDED, (int) search.getController().getSearchState().getValue());
        screen.activity().onBackPressed();
        assertEquals(CategoryItemsViewModel.STATE_COLLAPSED, (int) search.getController().getSearchState().getValue());
        assertTrue(search.isVisible());
        screen.activity().onBackPressed();
        assertTrue(screen.drawUntil(() -> !isVisible(fm.findFragmentById(R.id.location_search_fragment))));
        assertFalse(screen.activity().isFinishing());

        // A category's full list, opened by a tap on its title in the landscape organizer.
        LandscapeOrganizerFragment organizer = screen.openLandscapeOrganizer();
        LandscapeOrganizerViewModel model = new ViewModelProvider(organizer).get(LandscapeOrganizerViewModel.class);
        assertTrue(screen.drawUntil(() -> model.getCategories().getValue() != null && !model.getCategories().getValue().isEmpty()));
        screen.openCategory(organizer, 0);
        FragmentManager organizerFm = organizer.getChildFragmentManager();

        // A landscape's card, opened by a tap in that list (its own activity): Back closes the card only.
        RecyclerView items = organizerFm.findFragmentById(R.id.landscape_categories_fragment).requireView().findViewById(R.id.list);
        assertTrue(screen.drawUntil(() -> items.findViewHolderForAdapterPosition(0) != null));
        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent cardIntent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals(LandscapeCardActivity.class.getName(), cardIntent.getComponent().getClassName());
        ActivityController<LandscapeCardActivity> card = Robolectric.buildActivity(LandscapeCardActivity.class, cardIntent).setup();
        card.get().onBackPressed();
        assertTrue(card.get().isFinishing());
        card.pause().stop().destroy();
        shadowOf(screen.activity()).receiveResult(cardIntent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.drawUntil(() -> isVisible(organizerFm.findFragmentById(R.id.landscape_categories_fragment))));
        assertFalse(screen.activity().isFinishing());

        screen.activity().onBackPressed();
        assertTrue(screen.drawUntil(() -> organizerFm.findFragmentById(R.id.landscape_categories_fragment) == null));
        assertTrue(organizer.isVisible());

        // The organizer itself.
        screen.activity().onBackPressed();
        assertTrue(screen.drawUntil(() -> !organizer.isVisible()));
        assertFalse(screen.activity().isFinishing());
    }

    private static boolean isVisible(Fragment fragment) {
        return fragment != null && fragment.isVisible();
    }
}
