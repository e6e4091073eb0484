package yo.widget;

import yo.host.TestYoWindowApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import yo.activity.MainActivity;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockTicker;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

/**
 * The clock widget: placed on the home screen (the launcher's update goes through the provider once
 * the host has loaded), then configured for the home location, it gets its views: the
 * clock layout with the location's name and a temperature text. The clock with a forecast
 * (kind 6) refreshes its weather and forecast from its refresh button, opens the app on a tap and
 * at a later day on a tap on that forecast day.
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

    @Test
    public void clockWithForecastRefreshesFromItsButtonAndOpensTheAppOnATap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int id = WidgetTestSupport.place(ClockSmallWidgetProvider.class, R.layout.clock_small_extended_widget_layout);
        // Wide enough for several forecast days.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
        Host.getInstance().getWidgetController().registerWidget(WidgetHost.TYPE_CLOCK_SMALL, id, "#home", true);
        WidgetTestSupport.waitFor(() -> ((ViewGroup) WidgetTestSupport.widgets().getViewFor(id).findViewById(R.id.forecast_days)).getChildCount() > 1);
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        List<Object> forecastLoads = new ArrayList<>();
        Host.getInstance().getWidgetController().getController(id).getLocationModel().getLocation().weather.forecast.onTaskLaunch.add(forecastLoads::add);
        WidgetTestSupport.widgets().getViewFor(id).findViewById(R.id.btn_refresh).performClick();
        idle();
        assertEquals(NanoWidgetProvider.ACTION_REFRESH, shadowOf(app).getBroadcastIntents().get(broadcasts).getAction());
        // The refresh reloads the forecast the widget shows, not the current weather only.
        assertEquals(1, forecastLoads.size());
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier starts are not this tap's
        }
        WidgetTestSupport.widgets().getViewFor(id).findViewById(R.id.clock_container).findViewById(R.id.root).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A tap on tomorrow opens the app at that day.
        ((ViewGroup) WidgetTestSupport.widgets().getViewFor(id).findViewById(R.id.forecast_days)).getChildAt(1).findViewById(R.id.day_cell).performClick();
        idle();
        Intent day = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), day.getComponent().getClassName());
        assertNotNull(day.getStringExtra("date"));
    }

    @Test
    public void clockTickerTicksEverySecond() {
        ClockTicker ticker = new ClockTicker();
        int[] ticks = {0};
        ticker.tickSignal.add(e -> ticks[0]++);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2, ticks[0]);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
