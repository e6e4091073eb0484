/*
 * Drives the stations map from the current-weather settings page and checks the round trip: the
 * settings view model starts the map, stations load from the test server, and Select either shows
 * a dialog and keeps the page open or finishes with the station's id. Host.mapFactory is replaced
 * before the map page is built, so each map view it creates is recorded and markers can be clicked
 * directly. The tap helper clicks markers until the view model reports a selected station of the
 * wanted kind.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.Host;
import rs.lib.mp.map.Marker;
import yo.host.ui.weather.map.StandInMapView;
import yo.host.ui.weather.map.StationsMapActivity;
import yo.host.ui.weather.map.StationsMapViewModel;
import yo.host.ui.weather.settings.CurrentWeatherSettingsViewModel;
import yo.host.ui.weather.settings.StationItem;
import yo.host.TestYoWindowApplication;

/**
 * The stations map, opened from the current-weather settings' map button: the stations around
 * the location come from the server and stand on the map; tapping a marker opens the bottom
 * sheet with the station's name; "Select" on a private (Aeris) station offers the unlock dialog
 * and keeps the map open without a purchase, while on a METAR station it returns the station.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsMapTest {
    /**
     * Serves the station list the map page requests.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    /**
     * The host loads first, then the device's location is set, so the stations are asked for
     * around that place.
     */
    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
        // The device's location fix in Oxford, as the geo-location lookup stores it.
        Host.getInstance().getModel().getLocationManager().setGeoLocation(51.752, -1.2577, "gn:2640729");
    }

    @Test
    public void markerOpensSheetAndLockedStationStaysLocked() throws Exception {
        // Only the settings page is built here; the map page is built from the intent it starts.
        ActivityController<CurrentWeatherSettingsActivity> settings = Robolectric.buildActivity(CurrentWeatherSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CurrentWeatherSettingsActivity.class)).setup();
        TestYoWindowApplication.awaitHostLoad();
        // Taken from the activity's own ViewModelProvider, so this is the instance the page uses;
        // the header button starts the map page.
        new ViewModelProvider(settings.get()).get(CurrentWeatherSettingsViewModel.class).onHeaderButtonClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(StationsMapActivity.class.getName(), intent.getComponent().getClassName());

        // Set before setup() so that the map the page builds comes from this factory; maps.get(0)
        // below depends on one having been built.
        List<StandInMapView> maps = new ArrayList<>();
        Host.getInstance().mapFactory = activity -> {
            StandInMapView map = new StandInMapView(activity);
            maps.add(map);
            return map;
        };
        ActivityController<StationsMapActivity> controller = Robolectric.buildActivity(StationsMapActivity.class, intent).setup();
        StationsMapActivity activity = controller.get();
        StationsMapViewModel viewModel = new ViewModelProvider(activity).get(StationsMapViewModel.class);
        // Polls up to 300 times, 20 ms apart, running the main looper each time so the loaded
        // stations can be posted to the live data.
        for (int i = 0; i < 300 && !(viewModel.getStationsData().getValue() != null && viewModel.getStationsData().getValue().hasData()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(String.valueOf(viewModel.getStationsData().getValue()), viewModel.getStationsData().getValue().hasData());
        List<StationItem> stations = viewModel.getStationsData().getValue().getData();
        StandInMapView map = maps.get(0);
        // Every station needs a marker; extra markers are allowed.
        assertTrue(map.getMarkers().size() >= stations.size());

        StationItem aeris = tap(map, viewModel, true);
        TextView title = activity.findViewById(R.id.station_description_container).findViewById(R.id.title);
        // startsWith, because the title may carry more than the station's name.
        assertTrue(title.getText().toString().startsWith(aeris.getNameText()));
        activity.findViewById(R.id.station_description_container).findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Without a purchase the page is not finishing.
        assertFalse(activity.isFinishing());
        // Dismissed so that the next station's Select runs with no dialog open.
        ShadowDialog.getLatestDialog().dismiss();

        StationItem metar = tap(map, viewModel, false);
        activity.findViewById(R.id.station_description_container).findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // A station Select accepts finishes the page with its id under "station_id".
        assertEquals(metar.getItemId(), shadowOf(activity).getResultIntent().getStringExtra("station_id"));
    }

    /** Taps the markers until one of a station of the given kind is selected. */
    private static StationItem tap(StandInMapView map, StationsMapViewModel viewModel, boolean aeris) {
        // Iterates over a copy, so the map's marker list can change during clicks without
        // disturbing the loop.
        for (Marker marker : new ArrayList<>(map.getMarkers())) {
            if (map.clickMarker(marker)) {
                shadowOf(Looper.getMainLooper()).idle();
                StationItem selected = viewModel.getSelectedStation();
                // A click may select nothing, or a station of the other kind; both are skipped.
                if (selected != null && selected.isAeris() == aeris) {
                    return selected;
                }
            }
        }
        // Reached only when no marker gave a station of the wanted kind.
        throw new AssertionError("no station with aeris=" + aeris);
    }
}
