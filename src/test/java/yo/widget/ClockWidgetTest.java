package yo.widget;

import yo.host.TestYoWindowApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.Host;
import yo.widget.clock.ClockWidgetProvider;

/**
 * The clock widget: placed on the home screen (the launcher's update goes through the provider once
 * the host has loaded), then configured for the home location, it gets its views: the
 * clock layout with the location's name and a temperature text.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
    }

    @Test
    public void placedClockWidgetShowsTheHomeLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The launcher places the widget: the provider gets APPWIDGET_UPDATE.
        int id = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget_layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, ClockWidgetProvider.class);
        widgets.putWidgetInfo(id, info);
        idle();
        // What the configuration activity does on "OK".
        Host.getInstance().getWidgetController().registerWidget(WidgetHost.TYPE_CLOCK, id, "#home", true);
        // The widget's moment model settles: the main looper becomes idle.
        idle();

        View view = widgets.getViewFor(id);
        assertNotNull(view.findViewById(R.id.clock));
        TextView name = view.findViewById(R.id.location_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(false, name.getText().toString().isEmpty());
        assertNotNull(Host.getInstance().getWidgetController().getController(id));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
