/*
 * Drives the forecast widget end to end under Robolectric, with the host loaded and background
 * location granted before the test. The widget is placed through the shared support helpers and
 * confirmed with the create button in its configuration activity. The test then polls until the
 * forecast list has rows. The activity must finish with RESULT_OK and return the placed id, and
 * the host's widget controller must then hold a controller for that id.
 */
package yo.widget;

import yo.host.TestYoWindowApplication;
import yo.host.ui.weather.NoWallpaper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.widget.WidgetTestSupport.idle;
import static yo.widget.WidgetTestSupport.place;
import static yo.widget.WidgetTestSupport.waitFor;
import static yo.widget.WidgetTestSupport.widgets;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
import yo.app.R;
import yo.host.Host;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;

/**
 * The forecast widget: placed by the launcher, configured in its configuration screen ("Create
 * widget"), it shows the home location and, once the weather server answered, a cell per day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoWallpaper.class)
public class ForecastWidgetTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
        // Without background location access a "#home" widget first shows a warning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Test
    public void configuredForecastWidgetShowsTheDays() throws Exception {
        int id = place(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        // The configuration activity must hand back this placed id; the result check uses -1 as
        // its default, so a missing extra fails the comparison.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = Robolectric.buildActivity(ForecastWidgetConfigurationActivity.class, configure).setup().get();
        // Runs the main looper's posted work so the activity's views are set up before the button
        // is clicked, and again after the click so its handling completes.
        idle();
        activity.findViewById(R.id.create_widget_button).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertNotNull(Host.getInstance().getWidgetController().getController(id));

        // Day cells appear only after the forecast arrives, so the view is fetched anew from the
        // widget manager inside the poll rather than held from before.
        waitFor(() -> ((ViewGroup) widgets().getViewFor(id).findViewById(R.id.forecast_days)).getChildCount() > 0);
        View view = widgets().getViewFor(id);
        TextView name = view.findViewById(R.id.location_name);
        assertTrue(name.getText().length() > 0);
        TextView temperature = ((ViewGroup) view.findViewById(R.id.forecast_days)).getChildAt(0).findViewById(R.id.day_temperature);
        // Needs a digit, then a slash, then another digit, so a pair such as "12° / 5°" passes
        // while a cell with one temperature does not.
        assertTrue(temperature.getText().toString(), temperature.getText().toString().matches(".*\\d.*/.*\\d.*"));
    }
}
