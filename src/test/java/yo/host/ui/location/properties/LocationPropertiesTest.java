/*
 * Runs the location properties screen under Robolectric against the test app server, and checks
 * both what the screen shows and what it writes to LocationManager and LocationInfoCollection.
 * Before each test, setUp makes the default home the fixed home with geo-location on, and every
 * test opens the screen through open(), or the same intent built by hand, then waits for the
 * weather list. Tests act through views, menu items, dialogs and delivered activity results, then
 * read the model back. The static Flags are the one state shared between tests, so tearDown clears
 * them.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.location.LocationScreens.idleUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServerRule;
import rs.lib.mp.Flags;
import yo.app.R;
import yo.host.Host;
import yo.lib.mp.model.location.GeoLocation;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.season.SeasonMap;
import yo.host.TestYoWindowApplication;

/**
 * Location properties, opened with the intent the main screen builds for the organizer's
 * "Properties" (request code 21): the home section with "use current location", the location's
 * landscape, the weather source section, rename from the menu, and the season override.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPropertiesTest {
    /**
     * Gives each test the app server; one test reaches its stub to fix the server clock.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();
    /**
     * The model's location manager, which the screen changes and the assertions read.
     */
    private LocationManager manager;
    /**
     * The fixed home's id as the manager reports it after apply(), so tests use the id the model
     * actually holds.
     */
    private String homeId;

    /**
     * The host must load before its model can be reached; the two settings only take effect
     * together at apply(), after which the home id is read.
     */
    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
        manager = Host.getInstance().getModel().getLocationManager();
        manager.setFixedHomeId(LocationManager.DEFAULT_HOME_ID);
        manager.setGeoLocationEnabled(true);
        manager.apply();
        homeId = manager.getFixedHomeId();
    }

    /**
     * Flags are static, so values set by the season test would carry into later tests in the same
     * run unless put back here.
     */
    @After
    public void tearDown() {
        Flags.advancedEnabled = false;
        Flags.seasonOverrideEnabled = false;
    }

    /**
     * Builds the intent the organizer's Properties item sends and runs the activity through
     * setup(); the weather list may not exist right after setup, so the helper returns only once
     * it does.
     */
    private LocationPropertiesActivity open(String locationId, boolean isHome) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(LocationPropertiesActivity.EXTRA_LOCATION_ID, locationId);
        intent.putExtra(LocationPropertiesActivity.EXTRA_IS_HOME, isHome);
        LocationPropertiesActivity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
        idleUntil(() -> activity.findViewById(R.id.weatherList) != null);
        return activity;
    }

    /**
     * isHome is true, so the home section and the home title are expected.
     */
    @Test
    public void homePropertiesShowHomeLandscapeAndWeatherSources() throws Exception {
        LocationInfo home = LocationInfoCollection.get(homeId);
        LocationPropertiesActivity activity = open(homeId, true);

        assertEquals("Home", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_properties).getVisibility());
        assertEquals(home.getName(), ((TextView) activity.findViewById(R.id.name_home)).getText().toString());
        CompoundButton useCurrent = activity.findViewById(R.id.use_current);
        // The switch mirrors the manager, which setUp left with geo-location enabled.
        assertEquals(manager.isGeoLocationEnabled(), useCurrent.isChecked());
        // The landscape row names the home's landscape, as its manifest does.
        assertEquals("Village", ((TextView) activity.findViewById(R.id.landscape_name)).getText().toString());
        // The landscape chosen in the organizer it opens becomes the home's.
        activity.findViewById(R.id.landscape_property).performClick();
        // The intent the landscape row started; receiveResult hands the activity a RESULT_OK
        // answer to it, as if the organizer had returned.
        Intent organizer = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(organizer, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "com.yowindow.town"));
        // Read back from the collection, so this checks the stored location, not only the label.
        assertEquals("com.yowindow.town", LocationInfoCollection.get(homeId).getLandscapeId());
        assertEquals("Town", ((TextView) activity.findViewById(R.id.landscape_name)).getText().toString());

        ListView weather = activity.findViewById(R.id.weatherList);
        // The home's weather list has two entries here.
        assertEquals(2, weather.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weatherCaption).getVisibility());

        // Turning "use current location" off makes the fixed home the home; back reports it.
        useCurrent.setChecked(false);
        // The switch writes to the manager at once; the test makes no apply() call of its own.
        assertFalse(manager.isGeoLocationEnabled());
        // Back finishes the page and sets the result the caller reads.
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra(LocationPropertiesActivity.EXTRA_HOME_LOCATION_CHANGED, false));
        assertTrue(activity.isFinishing());
    }

    /**
     * A location other than home: it is downloaded first, then opened with isHome false.
     */
    @Test
    public void pickedNearbyLandscapeIsNamedAlsoWhenOpenedAgain() throws Exception {
        // A place the server stand-in knows landscapes near, in a week whose Nearby list has Holra View.
        server.stub.setFixedTime(java.time.Instant.parse("2026-12-03T12:00:00Z").toEpochMilli());
        // The request names the place by this id; the label is set before the task starts.
        GeoLocation request = new GeoLocation("gn:15179929");
        request.label = "test";
        LocationInfoDownloadTask download = new LocationInfoDownloadTask(request);
        download.start();
        // Waits for the download so the returned info, and its id, exist.
        idleUntil(download::isFinished);
        String id = download.getLocationInfo().getId();
        LocationPropertiesActivity activity = open(id, false);
        activity.findViewById(R.id.landscape_property).performClick();
        // The organizer's answer for a Nearby landscape: its address and name.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("selectedLandscapeId", "http://scenery.example/l/1102").putExtra("extra_landscape_name", "Holra View"));
        assertEquals("Holra View", ((TextView) activity.findViewById(R.id.landscape_name)).getText().toString());
        // A new activity that got no organizer result still shows the name, so the first pick's
        // name was stored with the location.
        assertEquals("Holra View", ((TextView) open(id, false).findViewById(R.id.landscape_name)).getText().toString());
    }

    /**
     * The home id is opened with isHome false; renaming works on any location.
     */
    @Test
    public void renameFromTheMenuRenamesTheLocation() throws Exception {
        LocationPropertiesActivity activity = open(homeId, false);
        // clickMenuItem returns true only when the menu handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_rename));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("rename dialog", dialog);
        // The dialog's views are used only once it is showing.
        idleUntil(dialog::isShowing);
        ((EditText) dialog.findViewById(R.id.location_name)).setText("Cottage");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the positive button has closed the dialog before reading the model.
        idleUntil(() -> !dialog.isShowing());

        assertEquals("Cottage", LocationInfoCollection.get(homeId).getName());
        assertEquals("Cottage", activity.getTitle().toString());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(LocationPropertiesActivity.EXTRA_LOCATION_RENAMED, false));
    }

    /**
     * Both flags are set before the screen opens, because the section is shown or hidden when the
     * screen is built.
     */
    @Test
    public void seasonOverrideIsAskedConfirmedAndChosen() throws Exception {
        Flags.advancedEnabled = true;
        Flags.seasonOverrideEnabled = true;
        LocationPropertiesActivity activity = open(homeId, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.season_override).getVisibility());

        CompoundButton override = activity.findViewById(R.id.override_season);
        assertFalse(override.isChecked());
        override.setChecked(true);
        // Checking the switch first opens a confirmation dialog, not the season list.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        idleUntil(confirm::isShowing);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, a different dialog, the season list, becomes the latest one.
        idleUntil(() -> ShadowDialog.getLatestDialog() != confirm);
        AlertDialog seasons = (AlertDialog) ShadowDialog.getLatestDialog();
        idleUntil(seasons::isShowing);
        // Item 2 of the list; the next check expects SeasonMap.seasonIds.get(2) to be stored for
        // it.
        shadowOf(seasons.getListView()).performItemClick(2);
        idleUntil(() -> !seasons.isShowing());

        assertEquals(SeasonMap.seasonIds.get(2), LocationInfoCollection.get(homeId).getSeasonId());
        assertTrue(override.isChecked());
        assertTrue(activity.findViewById(R.id.season_name).isEnabled());
    }

    /**
     * Built without open() so that the controller stays at hand for recreate().
     */
    @Test
    public void turnedPageShowsTheLocationAgain() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity.class);
        intent.putExtra(LocationPropertiesActivity.EXTRA_LOCATION_ID, homeId);
        intent.putExtra(LocationPropertiesActivity.EXTRA_IS_HOME, true);
        ActivityController<LocationPropertiesActivity> controller = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup();
        idleUntil(() -> controller.get().findViewById(R.id.weatherList) != null);
        // The device turned: a new page and view, the same view model.
        controller.recreate();
        // After recreate() the controller returns a new activity with new views, so the wait runs
        // again on it.
        idleUntil(() -> controller.get().findViewById(R.id.weatherList) != null);
        assertEquals("Home", controller.get().getTitle().toString());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.home_properties).getVisibility());
    }
}
