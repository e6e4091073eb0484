/*
 * Tests the location organizer on the real main screen started by LocationScreens. Each test first
 * sets LocationManager state directly (recent ids, fixed home, geolocation), then opens the
 * organizer. It drives the organizer through its RecyclerView rows, its touch callback (read by
 * reflection) and each row's popup menu, and checks both the rows and the manager. The first test
 * is one long sequence in which each step relies on the row positions the previous step left. For
 * example, after the drag, position 1 holds the second downloaded location, and the properties and
 * home steps act on that row. All waiting goes through LocationScreens.idleUntil, which gives up
 * silently, so the assertions that follow do the checking.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.location.LocationScreens.idleUntil;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServerRule;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.LocationScreens;
import yo.host.ui.location.organizer.view.LocationItemTouchCallback;
import yo.host.ui.location.organizer.weather.WeatherLoadController;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.mp.model.location.GeoLocation;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationMapLoadTask;

/**
 * The organizer ("Locations" from the main screen): home first, then the user's locations, each
 * row with its current temperature and local time; rows are reordered by drag and removed by
 * swipe; a row's menu opens its properties (request code 21) or sets it as home.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationOrganizerTest {
    /**
     * A new rule instance per test; the first test stops its stub partway through to make weather
     * loads fail.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    /**
     * Downloads location info for the given id and returns the id of the info the task produced.
     * That returned id is what gets added to the manager, so tests compare against it rather than
     * the requested id.
     */
    private static String download(String id) throws InterruptedException {
        GeoLocation request = new GeoLocation(id);
        request.label = "test";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request);
        task.start();
        idleUntil(task::isFinished);
        return task.getLocationInfo().getId();
    }

    /**
     * Returns null while no view holder is bound for the position, for example before layout or
     * during pending updates, so callers poll on it.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * True only when the adapter has no pending updates and each of the first count rows is bound
     * with its temperature visible; tests pass 4, the home row plus three locations.
     */
    private static boolean rowsShowWeather(RecyclerView list, int count) {
        for (int i = 0; i < count; i++) {
            if (list.hasPendingAdapterUpdates() || row(list, i) == null
                    || row(list, i).findViewById(R.id.temperature).getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** The list of the row menu (a popup window) that is showing, or null. */
    private static ListView popupMenu() {
        // Returns the list inside the first popup window root found among the window views; a
        // popup's root is recognised by its class name ending in PopupDecorView.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getClass().getName().endsWith("PopupDecorView")) {
                return find(root);
            }
        }
        return null;
    }

    /**
     * Depth-first search in child order; the first ListView met is returned, or null if the tree
     * has none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row's menu button and the menu item with this title. */
    private static void chooseFromRowMenu(View row, String title) throws InterruptedException {
        // The row's info button opens its popup menu, which is shown in a separate window.
        row.findViewById(R.id.info_button).performClick();
        idleUntil(() -> popupMenu() != null);
        ListView menu = popupMenu();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // getTitle returns a CharSequence, so contentEquals compares its characters with the
            // wanted title.
            if (title.contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                // Clicks the item by passing the child view at the same index, with the position
                // doubling as the item id.
                menu.performItemClick(menu.getChildAt(i), i, i);
                // Waits until the popup has closed, so the next step sees the outcome of the menu
                // action.
                idleUntil(() -> popupMenu() == null);
                return;
            }
        }
        // Reached only when no item in the menu has the wanted title.
        throw new AssertionError("menu item not shown: " + title);
    }

    @Test
    public void rowsShowWeatherAndTimeAndAreReorderedRemovedOpenedAndMadeHome() throws Exception {
        MainFragment main = LocationScreens.startMainScreen(server.stub);
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // Iterates over a copy, since removeRecent changes the manager's id list while the loop
        // runs.
        for (String old : new ArrayList<>(manager.getIds())) {
            manager.removeRecent(old);
        }
        for (String id : new String[]{"gn:3000001", "gn:3000002", "gn:3000003"}) {
            // Each recent id is the id the download returned.
            manager.addRecent(download(id));
        }
        // Makes the default home the fixed home; apply commits these changes before the organizer
        // reads them.
        manager.setFixedHomeId(LocationManager.DEFAULT_HOME_ID);
        manager.apply();
        // The home row stands for the home; the others follow the recent ids.
        List<String> ids = new ArrayList<>(manager.getIds());
        // With the home entry removed, ids holds the three user locations in the manager's order;
        // list rows 1 to 3 show them below the home row at 0.
        ids.remove(LocationManager.DEFAULT_HOME_ID);
        assertEquals(3, ids.size());

        LocationSearchFragment organizer = LocationScreens.openLocations(main);
        RecyclerView list = organizer.getView().findViewById(R.id.suggestion_list);
        // Waits until all four rows are bound with weather shown before checking them.
        idleUntil(() -> rowsShowWeather(list, 4));
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Home", text(row(list, 0), R.id.title));
        for (int i = 0; i < 4; i++) {
            assertFalse(text(row(list, i), R.id.temperature).isEmpty());
            // Times must look like 9:05 or 21:30: one or two hour digits, a colon, then two minute
            // digits.
            assertTrue(text(row(list, i), R.id.time).matches("\\d{1,2}:\\d{2}"));
        }

        // Drag the first location below the second.
        LocationItemTouchCallback touch = ReflectionHelpers.getField(organizer, "touchCallback");
        // Moves the row at position 1 onto position 2, swapping the first two user locations. The
        // manager's order is checked without idling, so the move must update it at once.
        touch.onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(2));
        List<String> order = new ArrayList<>(manager.getIds());
        order.remove(LocationManager.DEFAULT_HOME_ID);
        assertEquals(ids.get(1), order.get(0));
        assertEquals(ids.get(0), order.get(1));

        // Swipe the last row away.
        idleUntil(() -> row(list, 3) != null);
        // After the swap, position 3 still holds ids.get(2); swiping it left removes that location
        // from the manager at once.
        touch.onSwiped(list.findViewHolderForAdapterPosition(3), ItemTouchHelper.LEFT);
        assertFalse(manager.getIds().contains(ids.get(2)));

        // The row menu: "Properties" opens the properties screen for the row's location.
        idleUntil(() -> row(list, 1) != null);
        // Row 1 now shows ids.get(1), so the started properties intent must carry that id.
        chooseFromRowMenu(row(list, 1), "Properties");
        Intent started = shadowOf(main.getActivity()).getNextStartedActivity();
        assertNotNull("properties not opened", started);
        assertEquals(LocationPropertiesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ids.get(1), started.getStringExtra(LocationPropertiesActivity.EXTRA_LOCATION_ID));

        // "Set as Home".
        chooseFromRowMenu(row(list, 1), "Set as Home");
        // Making a row the home fixes that id and turns geolocation off for the home.
        assertEquals(ids.get(1), manager.getFixedHomeId());
        assertFalse(manager.isGeoLocationEnabled());

        // A new start reads the same home and locations back.
        LocationManager restarted = new LocationManager();
        // A new manager loads what was stored, yet the test never called apply after the menu
        // actions, so the organizer itself must have saved the new home and order.
        LocationMapLoadTask load = restarted.load();
        idleUntil(load::isFinished);
        assertEquals(ids.get(1), restarted.getFixedHomeId());
        assertEquals(manager.getIds(), restarted.getIds());

        // Offline: a new row's weather fails; rebuilding the list again leaves that row without weather.
        String offline = download("gn:3000004");
        server.stub.stop();
        manager.addRecent(offline);
        // The menu action makes the list refresh with the newly added id, whose weather load then
        // fails against the stopped server.
        chooseFromRowMenu(row(list, 1), "Set as Home");
        // The organizer's weather controller is read by reflection to see which ids failed.
        WeatherLoadController weather = ReflectionHelpers.getField(organizer.getController(), "weatherController");
        idleUntil(() -> weather.hasFailedWeather(offline));
        assertTrue(weather.hasFailedWeather(offline));
        idleUntil(() -> row(list, 1) != null);
        // Row 1 is now the offline location, so this makes it the home.
        chooseFromRowMenu(row(list, 1), "Set as Home");
        assertEquals(offline, manager.getFixedHomeId());
        // Waits for the rebuilt list to settle and bind its home row.
        idleUntil(() -> !list.hasPendingAdapterUpdates() && row(list, 0) != null);
        // The new home's failed weather is not loaded again on rebuild, so its temperature view
        // stays GONE.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.temperature).getVisibility());
    }

    @Test
    public void useCurrentLocationAsksForAccessThenFollowsTheDevice() throws Exception {
        MainFragment main = LocationScreens.startMainScreen(server.stub);
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // Starting from the default home with geolocation off, the home row offers "Use current
        // location".
        manager.setFixedHomeId(LocationManager.DEFAULT_HOME_ID);
        manager.setGeoLocationEnabled(false);
        manager.apply();
        LocationSearchFragment organizer = LocationScreens.openLocations(main);
        RecyclerView list = organizer.getView().findViewById(R.id.suggestion_list);
        idleUntil(() -> row(list, 0) != null);

        // The home row's "Use current location": the app asks for location access, the user allows it.
        row(list, 0).findViewById(R.id.use_current_button).performClick();
        // Null here means the click never asked for any permission.
        ShadowActivity.PermissionsRequest request = shadowOf(main.getActivity()).getLastRequestedPermission();
        assertNotNull("location access not asked", request);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so every requested
        // permission reports as granted.
        main.getActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // The organizer closes once the home follows the device.
        idleUntil(() -> LocationScreens.findLocations(main) == null);

        assertTrue(manager.isGeoLocationEnabled());
        // The selection is the "#home" alias rather than a concrete location id.
        assertEquals("#home", manager.getSelectedId());
    }
}
