package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.weather.WeatherData;
import app.weather.WeatherManager;
import appserver.AppServerRule;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.time.Clock;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.prefs.UserWeatherPrefs;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Reporting the weather outside, as the main screen's report button opens it: picking "rain" and
 * a one-hour hold shows rain on the main screen at once, still 20 minutes later; Send queues the report work with what
 * was picked and where (ReportWeatherWorkerTest runs that work against the server). The pick is saved
 * and shown again after a restart. The test runs the main looper no further after Send (see the
 * report about the app's UI atlas).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportWeatherTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    private static View layout(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the report dialog as the main screen's report button does and picks rain for 1 h. */
    private static ReportWeatherDialogFragment pickRainForAnHour(MainFragment fragment) throws Exception {
        fragment.showSendWeatherDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ReportWeatherDialogFragment report = (ReportWeatherDialogFragment) fragment.getFragmentManager().findFragmentByTag("send_weather_dialog");
        Dialog dialog = report.getDialog();
        assertTrue(dialog.isShowing());
        // Rain is the first condition; the hold time list offers 15 min, 30 min and 1 h.
        layout(dialog.findViewById(R.id.recycler_view), 0).performClick();
        dialog.findViewById(R.id.keep_weather_section).performClick();
        AlertDialog hold = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView choices = hold.getListView();
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        assertEquals(3600000L, UserWeatherPrefs.instance.getKeepWeatherMs());
        assertEquals("rain", WeatherManager.reportedWeather.weatherId);
        return report;
    }

    @Test
    public void pickedRainShowsOnTheMainScreenAndSendQueuesTheReport() throws Exception {
        // The server's weather is dry, so the picked rain alone sets the intensity.
        server.stub.setPrecipitation("no");
        MainScreen main = new MainScreen(server.stub);
        ReportWeatherDialogFragment report = pickRainForAnHour(main.fragment);
        // The pick is kept for the next start.
        File kept = new File(RuntimeEnvironment.getApplication().getCacheDir(), "weather/user_weather.json");
        main.drawUntil(() -> kept.exists());
        assertTrue(new String(Files.readAllBytes(kept.toPath())).contains("\"weatherId\":\"rain\""));
        // The moment's weather is read on the GL thread, which updates it: there it is never half
        // made, and the pick's copy, posted there, has been taken.
        MomentModel moment = main.fragment.getApp().getModel().getMomentModel();
        main.drawUntilOnGlThread(() -> "rain".equals(moment.getWeather().sky.precipitation.type));
        assertEquals("user", main.onGlThread(() -> moment.getWeather().sky.precipitation.source));
        assertEquals("rain", main.onGlThread(() -> moment.getWeather().sky.precipitation.type));
        assertEquals("regular", main.onGlThread(() -> moment.getWeather().sky.precipitation.intensity));
        // The hour picked after the rain holds it: 20 minutes on, the next tick still shows it.
        Clock.setTime(Clock.now() + 20 * 60000L);
        try {
            moment.location.getThreadController().post((Runnable) () -> moment.location.ticker.tick());
            assertFalse(main.drawUntilOnGlThread(() -> !"user".equals(moment.getWeather().sky.precipitation.source)));
        } finally {
            Clock.setTime(0);
        }

        report.getDialog().findViewById(R.id.button).performClick();
        assertTrue(report.sent);
        Context context = RuntimeEnvironment.getApplication();
        List<WorkInfo> queued = WorkManager.getInstance(context).getWorkInfosForUniqueWork("SendWeatherWorker").get();
        assertEquals(1, queued.size());
        assertEquals(WorkInfo.State.ENQUEUED, queued.get(0).getState());

        // The work database is not read on the main thread.
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(() ->
                WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao().getWorkSpec(queued.get(0).getId().toString())).get();
        assertEquals("rain", spec.input.getString("weather"));
        assertEquals(3600000L, spec.input.getLong("holdFor", 0));
        // Where: home, in Oxford.
        assertEquals(51.75, spec.input.getDouble("lat", 0), 0.1);
        assertEquals(-1.26, spec.input.getDouble("lon", 0), 0.1);
    }

    /** Snow reported for an hour before a restart shows on the main screen after it. */
    @Test
    public void reportedWeatherIsKeptAcrossARestart() throws Exception {
        WeatherData reported = new WeatherData();
        reported.setWeatherId("snow");
        reported.setExpirationAgeMs(3600000L);
        File kept = new File(RuntimeEnvironment.getApplication().getCacheDir(), "weather/user_weather.json");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), JsonUtils.toJsonString(reported.toJson()).getBytes());
        MainScreen main = new MainScreen(server.stub);
        MomentModel moment = main.fragment.getApp().getModel().getMomentModel();
        main.drawUntilOnGlThread(() -> "snow".equals(moment.getWeather().sky.precipitation.type));
        assertEquals("snow", main.onGlThread(() -> moment.getWeather().sky.precipitation.type));
        assertEquals("user", main.onGlThread(() -> moment.getWeather().sky.precipitation.source));
    }
}
