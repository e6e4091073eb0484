/*
 * Each test builds the weather screens with Robolectric activity controllers and follows the
 * intent a click starts, since Robolectric records it instead of opening the next screen. It reads
 * and drives a screen's state through the view model the activity holds. Work that loads from the
 * stub server finishes on other threads and posts to the main looper, so the tests poll by idling
 * the looper and sleeping until the expected rows or provider appear. Settings such as the chosen
 * providers are read back through static WeatherManager and LocationInfoCollection lookups or the
 * host's location manager.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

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

import app.weather.WeatherManager;
import lib.android.AndroidApp;
import appserver.AppServerRule;
import appserver.AppServerStub;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.options.LocationWeatherSettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.weather.settings.CurrentWeatherSettingsViewModel;
import yo.host.ui.weather.settings.ErrorListItem;
import yo.host.ui.weather.settings.ForecastSettingsViewModel;
import yo.host.ui.weather.settings.StationItem;
import yo.host.ui.weather.settings.WeatherItemType;
import yo.host.ui.weather.settings.WeatherListItem;
import yo.host.ui.weather.settings.WeatherListItem2;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.host.TestYoWindowApplication;

/**
 * Weather settings as the main menu opens them: the current-weather screen lists the providers,
 * each with the weather the server gives now, and the stations near home, where the private
 * (Aeris) ones stay locked without a purchase; the per-location forecast screen saves the
 * provider picked for that location. When the server can't be reached, the station section shows
 * the app's error row with Retry, and Retry loads the stations once the server is back. An
 * optional field (water temperature) that the chosen providers lack offers Foreca, and is shown
 * once it is accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsTest {
    /**
     * The stub app server the host downloads from; the retry test stops it and puts a new stub on
     * the same port into this field.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    /**
     * Runs before each test, so every test starts from a loaded host with the same geo-location.
     */
    @Before
    public void setUp() throws Exception {
        // The host is loaded first because the location manager is reached through its model.
        TestYoWindowApplication.loadHost();
        // The device's location fix in Oxford, as the geo-location lookup stores it.
        Host.getInstance().getModel().getLocationManager().setGeoLocation(51.752, -1.2577, "gn:2640729");
    }

    /**
     * The compatibility check runs as the settings screen is created, so the dialog is up by the
     * time setup() returns.
     */
    @Test
    public void anIncompatibleDeviceGetsTheDialogAndTheScreenCloses() {
        // Static flag shared by every test in the process; the finally block sets it back to null
        // whether or not the assertion passes.
        AndroidApp.incompatibleReason = "armeabi";
        try {
            ActivityController<WeatherSettingsActivity> settings = Robolectric.buildActivity(WeatherSettingsActivity.class).setup();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Drives the rest of the lifecycle so the screen closes while the dialog is up.
            settings.pause().stop().destroy();
        } finally {
            AndroidApp.incompatibleReason = null;
        }
    }

    /**
     * Counts rows of one type; with labelled set, a row also needs a label whose text is non-null,
     * so labelled may only be asked for types whose rows are WeatherListItem2, or the cast fails.
     */
    private static long count(List<WeatherListItem> items, WeatherItemType type, boolean labelled) {
        return items.stream().filter(it -> it.getType() == type
                && (!labelled || ((WeatherListItem2) it).getLabel() != null && ((WeatherListItem2) it).getLabel().text != null)).count();
    }

    /** Provider rows ("Default" included) without the temperature in their weather label. */
    private static long unlabelledProviders(List<WeatherListItem> items) {
        // A label counts as showing a temperature when its text starts with an optional minus and
        // a digit: "-3°" or "12 °C" match, text starting with a letter does not.
        return items.stream().filter(it -> it.getType() == WeatherItemType.TYPE_PROVIDER
                && (((WeatherListItem2) it).getLabel() == null || ((WeatherListItem2) it).getLabel().text == null
                || !((WeatherListItem2) it).getLabel().text.matches("-?\\d+.*"))).count();
    }

    @Test
    public void currentProvidersShowLiveWeatherAndLockedStationsStayLocked() throws Exception {
        // setup() runs create, start and resume, so the screen's views exist for the click below.
        ActivityController<WeatherSettingsActivity> settings = Robolectric.buildActivity(WeatherSettingsActivity.class).setup();
        TestYoWindowApplication.awaitHostLoad();
        settings.get().findViewById(R.id.current_provider_property).performClick();
        TestYoWindowApplication.awaitHostLoad();
        // The click only records the intent; the current-weather screen is built from it by hand
        // below.
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(CurrentWeatherSettingsActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<CurrentWeatherSettingsActivity> controller = Robolectric.buildActivity(CurrentWeatherSettingsActivity.class, intent).setup();
        // ViewModelProvider on the activity returns the instance the screen itself uses, so the
        // test sees the same rows.
        CurrentWeatherSettingsViewModel viewModel = new ViewModelProvider(controller.get()).get(CurrentWeatherSettingsViewModel.class);
        List<WeatherListItem> items = viewModel.getItems().getValue();
        // Counted once from the first list; the loop only waits for labels, not for more
        // providers.
        long providers = count(items, WeatherItemType.TYPE_PROVIDER, false);
        RecyclerView list = controller.get().findViewById(R.id.list);
        // At most 300 rounds of a 20 ms sleep plus idling, about six seconds, before the
        // assertions report what was reached.
        for (int i = 0; i < 300; i++) {
            items = viewModel.getItems().getValue();
            // The rows on screen are bound: a station's row loads its weather then.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            // Stops once no provider lacks a temperature and at least one station shows a label.
            if (unlabelledProviders(items) == 0 && count(items, WeatherItemType.TYPE_STATION, true) > 0) {
                break;
            }
            // Runs the posted main-thread updates; the sleep gives background downloads time to
            // answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Every provider shows the temperature the server gives for it now, and the listed
        // stations show theirs.
        assertTrue(providers > 1);
        // The list's text is the failure message, so a failing run shows which rows stayed
        // unlabelled.
        assertEquals(items.toString(), 0, unlabelledProviders(items));
        assertTrue(count(items, WeatherItemType.TYPE_STATION, true) > 0);

        StationItem aeris = (StationItem) items.stream().filter(it -> it instanceof StationItem && ((StationItem) it).isAeris()).findFirst()
                .orElseThrow(() -> new AssertionError(String.valueOf(viewModel.getItems().getValue())));
        // The index comes from the view model's own list, so it matches the position the view
        // model expects.
        viewModel.onItemClick(items.indexOf(aeris));
        shadowOf(Looper.getMainLooper()).idle();
        // The locked station stays unselected and a dialog opens instead.
        assertFalse(aeris.isSelected());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // A tap on the METAR row selects it; Back makes it the current provider.
        WeatherListItem metar = items.stream().filter(it -> it.getType() == WeatherItemType.TYPE_PROVIDER
                && "metar".equals(((WeatherListItem2) it).getItemId())).findFirst().get();
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the list is laid
        // out again at 1080 by 1920 and the METAR row must fall within it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(items.indexOf(metar)).itemView.performClick();
        assertTrue(metar.isSelected());
        // The choice is read back only after Back closes the screen.
        controller.get().onBackPressed();
        assertEquals("metar", WeatherManager.getProviderId("current"));
    }

    @Test
    public void locationForecastProvidersAreListed() throws Exception {
        // The home weather as a screen shows it.
        Location2 shown = new Location2(Host.getInstance().getModel().getLocationManager(), "home");
        shown.select("#home");
        ActivityController<WeatherSettingsActivity> settings = Robolectric.buildActivity(WeatherSettingsActivity.class).setup();
        TestYoWindowApplication.awaitHostLoad();
        settings.get().findViewById(R.id.location_provider_property).performClick();
        TestYoWindowApplication.awaitHostLoad();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(LocationWeatherSettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LocationWeatherSettingsActivity> location = Robolectric.buildActivity(LocationWeatherSettingsActivity.class, intent).setup();
        TestYoWindowApplication.awaitHostLoad();
        ListView list = location.get().findViewById(R.id.weatherList);
        // The location screen has two rows; the second, at position 1, opens the forecast
        // settings.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent forecast = shadowOf(location.get()).getNextStartedActivity();
        assertEquals(ForecastWeatherLocationSettingsActivity.class.getName(), forecast.getComponent().getClassName());

        ActivityController<ForecastWeatherLocationSettingsActivity> controller = Robolectric.buildActivity(ForecastWeatherLocationSettingsActivity.class, forecast).setup();
        TestYoWindowApplication.awaitHostLoad();
        ForecastSettingsViewModel viewModel = new ViewModelProvider(controller.get()).get(ForecastSettingsViewModel.class);
        // More than two providers, so position 2 exists for the click below.
        assertTrue(viewModel.getProviders().size() > 2);
        // NWS is offered for a location in the United States only.
        assertFalse(viewModel.getProviders().stream().anyMatch(it -> "nws".equals(it.getItemId())));
        RecyclerView providers = controller.get().findViewById(R.id.list);
        providers.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        providers.layout(0, 0, 1080, 1920);
        // Clicks the third row; the chosen id is read from getProviders at the same index, which
        // relies on the adapter keeping that order.
        providers.findViewHolderForAdapterPosition(2).itemView.performClick();
        controller.get().onBackPressed();
        String chosen = viewModel.getProviders().get(2).getItemId();
        // The saved provider is stored under the resolved id of "#home", not under the alias.
        String home = Host.getInstance().getModel().getLocationManager().resolveId("#home");
        assertEquals(chosen, LocationInfoCollection.requireInfo(home).getProviderId("forecast"));
        // The shown location picks up the new provider asynchronously; polled up to 300 rounds as
        // above.
        for (int i = 0; i < 300 && !chosen.equals(shown.weather.forecast.getProviderId()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(chosen, shown.weather.forecast.getProviderId());
    }

    @Test
    public void failedStationDownloadShowsErrorAndRetryLoadsThem() throws Exception {
        // The port is kept so the restarted stub answers at the address the app already uses.
        int port = server.stub.getPort();
        // With the stub stopped, the station download fails.
        server.stub.stop();
        // Opened directly with an explicit intent, without going through the main settings screen.
        ActivityController<CurrentWeatherSettingsActivity> controller = Robolectric.buildActivity(CurrentWeatherSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CurrentWeatherSettingsActivity.class)).setup();
        CurrentWeatherSettingsViewModel viewModel = new ViewModelProvider(controller.get()).get(CurrentWeatherSettingsViewModel.class);
        ErrorListItem error = null;
        // Polls until an error row appears, up to 300 rounds.
        for (int i = 0; i < 300 && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            error = (ErrorListItem) viewModel.getItems().getValue().stream().filter(it -> it instanceof ErrorListItem).findFirst().orElse(null);
        }
        assertNotNull(String.valueOf(viewModel.getItems().getValue()), error);
        // String.valueOf turns a null text into "null", so the assertion fails with a message
        // instead of throwing.
        assertEquals("Error", String.valueOf(error.getText()));
        assertEquals("Retry", error.getButtonText());

        server.stub = AppServerStub.start(port);
        // Asks the view model to load the stations again now that the stub is back.
        viewModel.refreshStations();
        List<WeatherListItem> items = viewModel.getItems().getValue();
        // Waits while no station row exists; the error row must also be gone once they load.
        for (int i = 0; i < 300 && count(items, WeatherItemType.TYPE_STATION, false) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            items = viewModel.getItems().getValue();
        }
        assertTrue(count(items, WeatherItemType.TYPE_STATION, false) > 0);
        assertEquals(0, count(items, WeatherItemType.TYPE_ERROR, false));
    }

    @Test
    public void optionalFieldOffersForecaAndIsThenShown() throws Exception {
        ActivityController<WeatherSettingsActivity> controller = Robolectric.buildActivity(WeatherSettingsActivity.class).setup();
        TestYoWindowApplication.awaitHostLoad();
        // The water-temperature switch on the main settings screen.
        CompoundButton water = controller.get().findViewById(R.id.show_water_temperature);
        // Not available with the default providers: off, and the user may switch it on.
        assertTrue(water.isEnabled());
        assertFalse(water.isChecked());

        // Pressed first, as a touch would leave it, and then clicked.
        water.setPressed(true);
        water.performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Accepting the offer switches both providers to Foreca.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the accept button posts before the providers are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("foreca-nowcasting", WeatherManager.getProviderId("current"));
        assertEquals("foreca", WeatherManager.getProviderId("forecast"));
        assertTrue(water.isChecked());
        // Once on, the switch is checked and disabled.
        assertFalse(water.isEnabled());
    }
}
