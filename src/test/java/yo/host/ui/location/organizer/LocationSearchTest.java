/*
 * Tests location search on the real main screen started by LocationScreens. Each test types into
 * the editor and waits on the controller's search state (the STATE_ constants of
 * CategoryItemsViewModel) or on a section's visibility. It then checks the suggestion list, the
 * messages shown or the LocationManager. searchAndChooseFirst is shared by the two tests that pick
 * a city; they differ only in whether a fixed home exists beforehand. Names found and the result
 * count of five come from the stub server's answers.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.host.ui.location.LocationScreens.idleUntil;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServerRule;
import appserver.AppServerStub;
import rs.lib.mp.time.Clock;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.LocationScreens;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.season.SeasonMap;

/**
 * "Locations" from the main screen's menu: a city typed in the search box is looked up at the
 * location server, its suggestions are listed, and choosing one adds it to the user's locations
 * and switches the main screen to it (on a fresh install, without a home yet, the first city found
 * becomes the home). A text that names no place shows the app's "not found"; an unreachable server
 * shows the error with a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {
    /**
     * A new rule instance per test; one test stops the stub and starts a new one on the same port.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    /** Types the text, waits for the suggestions and taps the first; returns the chosen id. */
    private static String searchAndChooseFirst(MainFragment main, String text, String expectedName) throws Exception {
        LocationSearchFragment search = LocationScreens.openLocations(main);
        View root = search.getView();
        ((EditText) root.findViewById(R.id.editor)).setText(text);
        // Setting the text starts the search; the test waits for the results state before reading
        // the list.
        idleUntil(() -> search.getController().getSearchState().getValue() == CategoryItemsViewModel.STATE_SEARCH_RESULTS_SHOWN);

        RecyclerView list = root.findViewById(R.id.suggestion_list);
        // The results state can be reached before the adapter has applied the rows, so the wait
        // also needs no pending updates and a bound first row.
        idleUntil(() -> !list.hasPendingAdapterUpdates() && list.findViewHolderForAdapterPosition(0) != null);
        // Each query used in these tests is expected to give exactly five suggestions.
        assertEquals(5, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(expectedName, ((TextView) first.findViewById(R.id.title)).getText().toString());

        // Tapping a suggestion adds the location and closes the search screen.
        first.performClick();
        idleUntil(() -> LocationScreens.findLocations(main) == null);
        assertNull("the search closes", LocationScreens.findLocations(main));
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // The chosen city is expected to be the first of the manager's ids.
        String chosen = manager.getIds().get(0);
        // The location info for the chosen id must already be in the collection, with the
        // suggested name.
        assertEquals(expectedName, LocationInfoCollection.get(chosen).getName());
        return chosen;
    }

    @Test
    public void foundCityIsAddedAndShownOnTheMainScreen() throws Exception {
        MainFragment main = LocationScreens.startMainScreen(server.stub);
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // With a fixed home already set, choosing a city only adds and selects it.
        manager.setFixedHomeId(LocationManager.DEFAULT_HOME_ID);
        manager.apply();

        String chosen = searchAndChooseFirst(main, "Springfield", "Springfield");

        // The selection is the concrete chosen id, and the home stays the default.
        assertEquals(chosen, manager.getSelectedId());
        assertEquals(LocationManager.DEFAULT_HOME_ID, manager.getFixedHomeId());
        // The main screen follows: App.applySelectedLocation hands the id to the GL thread, whose
        // SelectLocationTask switches the screen's location and opens its landscape.
        Location2 shown = main.getApp().getModel().getLocation();
        // The shown location's resolved id may change only as the GL thread draws frames, so
        // frames are drawn until it matches; false after 300 frames fails the test.
        assertTrue("the main screen did not switch", LocationScreens.drawUntil(() -> chosen.equals(shown.getResolvedId())));
    }

    @Test
    public void firstSearchOfAFreshInstallChoosesTheHome() throws Exception {
        MainFragment main = LocationScreens.startMainScreen(server.stub);
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // No home chosen yet.
        manager.setFixedHomeId(null);
        // apply commits the missing home before the search opens.
        manager.apply();

        String chosen = searchAndChooseFirst(main, "Lyon", "Lyon");

        // With no home beforehand, the first chosen city becomes the fixed home, geolocation is
        // turned off, and the selection is the "#home" alias resolving to that city.
        assertEquals(chosen, manager.getFixedHomeId());
        assertFalse(manager.isGeoLocationEnabled());
        assertEquals("#home", manager.getSelectedId());
        assertEquals(chosen, manager.resolveId("#home"));
        // Lyon lies in the southern hemisphere: its July is winter.
        SeasonMap seasons = LocationInfoCollection.get(chosen).getSeasonMap();
        // Finds the season index for the time Clock.create builds, then reads that entry's id from
        // the city's season list.
        assertEquals("winter", seasons.getSeasons().get(seasons.getSeasonIndex(Clock.create(2026, 7, 15, 12, 0, 0))).getSeasonId());
    }

    @Test
    public void textThatNamesNoPlaceShowsNotFound() throws Exception {
        MainFragment main = LocationScreens.startMainScreen(server.stub);
        LocationSearchFragment search = LocationScreens.openLocations(main);
        View root = search.getView();
        EditText editor = root.findViewById(R.id.editor);
        // Digits alone give no place from the location server.
        editor.setText("12345");
        idleUntil(() -> root.findViewById(R.id.no_results_section).getVisibility() == View.VISIBLE);

        TextView message = root.findViewById(R.id.no_results_section).findViewById(R.id.message);
        // The message quotes the query the user typed.
        assertEquals("\"12345\" not found", message.getText().toString());
        assertEquals(CategoryItemsViewModel.STATE_NO_RESULTS, (int) search.getController().getSearchState().getValue());

        // Emptying the box brings the user's locations back.
        editor.setText("");
        // Clearing the text hides the no-results section again.
        idleUntil(() -> root.findViewById(R.id.no_results_section).getVisibility() == View.GONE);
        // Collapsed is the state for an empty query, in which the user's own locations are listed.
        assertEquals(CategoryItemsViewModel.STATE_COLLAPSED, (int) search.getController().getSearchState().getValue());
        assertEquals(View.VISIBLE, root.findViewById(R.id.suggestions_section).getVisibility());
    }

    @Test
    public void clearButtonLeavesTheVoiceButtonHiddenWithoutVoiceInput() throws Exception {
        MainFragment main = LocationScreens.startMainScreen(server.stub);
        LocationSearchFragment search = LocationScreens.openLocations(main);
        View root = search.getView();
        // No speech recognizer here: voice input is off.
        assertEquals(View.GONE, root.findViewById(R.id.voice_button).getVisibility());
        ((EditText) root.findViewById(R.id.editor)).setText("12345");
        // Checked without idling: the clear button appears as soon as the editor has text.
        assertEquals(View.VISIBLE, root.findViewById(R.id.clear_button).getVisibility());

        root.findViewById(R.id.clear_button).performClick();
        // The editor may be emptied only after posted work runs, so the test waits for it.
        idleUntil(() -> ((EditText) root.findViewById(R.id.editor)).length() == 0);
        assertEquals(View.GONE, root.findViewById(R.id.clear_button).getVisibility());
        // Clearing must not bring back a voice button that was never available.
        assertEquals(View.GONE, root.findViewById(R.id.voice_button).getVisibility());
    }

    @Test
    public void unreachableServerShowsErrorAndRetryFindsTheCity() throws Exception {
        MainFragment main = LocationScreens.startMainScreen(server.stub);
        LocationSearchFragment search = LocationScreens.openLocations(main);
        View root = search.getView();
        // The port is kept because the app's server URL, set when the main screen started,
        // contains it; a new stub on the same port is reachable at the same URL.
        int port = server.stub.getPort();
        server.stub.stop();
        ((EditText) root.findViewById(R.id.editor)).setText("Oslo");
        idleUntil(() -> root.findViewById(R.id.error_section).getVisibility() == View.VISIBLE);
        // Shows the error text and sets the error state.
        assertEquals("Error", ((TextView) root.findViewById(R.id.erro_message)).getText().toString());
        assertEquals(CategoryItemsViewModel.STATE_ERROR, (int) search.getController().getSearchState().getValue());

        // Reassigned so later uses of server.stub refer to the running server.
        server.stub = AppServerStub.start(port);
        // Retry repeats the search with the text still in the editor.
        root.findViewById(R.id.retry_button).performClick();
        idleUntil(() -> search.getController().getSearchState().getValue() == CategoryItemsViewModel.STATE_SEARCH_RESULTS_SHOWN);
        assertEquals(View.GONE, root.findViewById(R.id.error_section).getVisibility());
        assertEquals(5, ((RecyclerView) root.findViewById(R.id.suggestion_list)).getAdapter().getItemCount());
    }

    @Test
    public void restoredQuerySearchesAgain() throws Exception {
        MainFragment main = LocationScreens.startMainScreen(server.stub);
        LocationSearchFragment search = LocationScreens.openLocations(main);
        ((EditText) search.getView().findViewById(R.id.editor)).setText("Springfield");
        idleUntil(() -> search.getController().getSearchState().getValue() == CategoryItemsViewModel.STATE_SEARCH_RESULTS_SHOWN);
        Bundle state = new Bundle();
        // Writes the controller's state, including the current query, into the bundle.
        search.getController().saveState(state);

        // The screen is built again from its saved state, as after the process was recreated.
        CategoryItemsViewModel restored = new CategoryItemsViewModel();
        // A fresh view model is restored from the bundle; onViewReady then searches again with the
        // restored query.
        restored.restoreState(state);
        restored.onViewReady();
        idleUntil(() -> restored.getSearchState().getValue() == CategoryItemsViewModel.STATE_SEARCH_RESULTS_SHOWN);
        assertEquals(CategoryItemsViewModel.STATE_SEARCH_RESULTS_SHOWN, (int) restored.getSearchState().getValue());
        // Released at the end so the restored view model does no further work after the test.
        restored.onViewDestroyed();
        restored.release();
    }
}
