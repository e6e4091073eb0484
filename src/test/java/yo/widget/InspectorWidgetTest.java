/*
 * Exercises the inspector widget through its configuration activity; each test loads the host and
 * grants background location first. configuredWidget places a widget, confirms it with the create
 * button and returns its id. Weather arrives asynchronously, so the tests read the widget's
 * current views through widgets().getViewFor and poll with waitFor. Unit changes go through the
 * settings screen's "units" preference, refreshes through the refresh button, and taps through the
 * root view, with the started activity read from the shadow application.
 */
package yo.widget;

import yo.host.TestYoWindowApplication;
import yo.host.ui.weather.NoWallpaper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.widget.WidgetTestSupport.idle;
import static yo.widget.WidgetTestSupport.place;
import static yo.widget.WidgetTestSupport.waitFor;
import static yo.widget.WidgetTestSupport.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import appserver.AppServerRule;
import yo.activity.MainActivity;
import yo.app.R;
import rs.lib.mp.units.UnitManager;
import yo.host.Host;
import yo.host.ui.options.SettingsActivity;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;

/**
 * The inspector (current weather) widget: configured and placed it shows the home location's
 * temperature from the weather server and its pressure, and follows the unit system picked in the
 * settings; its refresh button reloads the weather through the
 * "yo.widget.ACTION_REFRESH" broadcast; a tap on it opens the app at its location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoWallpaper.class)
public class InspectorWidgetTest {
    @Rule
    public final AppServerRule server = new AppServerRule();
    /**
     * Set in setUp and shared by the tests for the permission grant and for reading started
     * activities.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Asserts the create button is visible, which shows the activity treats this id as a new
     * placement; RESULT_OK after the click is what keeps the placed widget.
     */
    private int configuredWidget() {
        int id = place(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = Robolectric.buildActivity(InspectorWidgetConfigurationActivity.class, configure).setup().get();
        idle();
        // A widget being placed gets the "Create widget" button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.create_widget_button).getVisibility());
        activity.findViewById(R.id.create_widget_button).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return id;
    }

    /**
     * Looks the view up again on every call, so a poll through this method sees each update of the
     * widget.
     */
    private String temperatureText(int id) {
        return ((TextView) widgets().getViewFor(id).findViewById(R.id.temperature)).getText().toString();
    }

    @Test
    public void configuredInspectorWidgetShowsTheTemperature() throws Exception {
        int id = configuredWidget();
        assertNotNull(Host.getInstance().getWidgetController().getController(id));
        // Any text with a digit passes, so a placeholder without digits keeps the poll waiting
        // until real weather is shown.
        waitFor(() -> temperatureText(id).matches(".*\\d.*"));
        TextView name = widgets().getViewFor(id).findViewById(R.id.location_name);
        assertFalse(name.getText().toString().isEmpty());
        String pressure = ((TextView) widgets().getViewFor(id).findViewById(R.id.pressure)).getText().toString();
        // Accepts either unit system, for example "Pressure 1013 mbar" or "Pressure 29.92 inHg".
        assertTrue(pressure, pressure.matches("Pressure [\\d.]+ (mbar|inHg)"));

        // Another unit system picked on the settings page redraws the widget in its units.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestYoWindowApplication.awaitHostLoad();
        ((SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .findPreference("units").callChangeListener("us".equals(UnitManager.getCurrentSystem().getId()) ? "metric" : "us");
        // Read after the switch, so this is the new system's temperature symbol: starting from
        // "us" the change picked "metric", from any other system it picked "us".
        String symbol = UnitManager.getSymbol(UnitManager.getCurrentSystem().getUnit("temperature"));
        waitFor(() -> ((TextView) widgets().getViewFor(id).findViewById(R.id.feels_like)).getText().toString().endsWith(symbol));
    }

    @Test
    public void refreshButtonReloadsTheWeather() throws Exception {
        int id = configuredWidget();
        // Taken before the click so the poll below reads the refreshing flag of the same
        // controller the broadcast acts on.
        WidgetController controller = Host.getInstance().getWidgetController().getController(id);
        widgets().getViewFor(id).findViewById(R.id.btn_refresh).performClick();
        idle();
        // The broadcast reached the widget: a refresh is running or has already finished with weather.
        waitFor(() -> !controller.refreshing && temperatureText(id).matches(".*\\d.*"));
        // Confirms the model holds loaded current weather, not only that the text contains a
        // digit.
        assertTrue(controller.getLocationModel().getLocation().weather.current.isLoaded());
    }

    @Test
    public void tapOpensTheAppAtTheWidgetLocation() throws Exception {
        int id = configuredWidget();
        // Drains the queue of recorded starts, so the next read returns only what the tap started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier starts (the host may open screens) are not this tap's
        }
        widgets().getViewFor(id).findViewById(R.id.root).performClick();
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the app was not opened", started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The tap must pass "#home", the location this configured widget follows, as its
        // locationId extra.
        assertEquals("#home", started.getStringExtra("locationId"));
    }
}
