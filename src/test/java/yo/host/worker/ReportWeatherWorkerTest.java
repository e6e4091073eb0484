package yo.host.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServerRule;
import yo.host.Host;
import yo.host.TestYoWindowApplication;
import yo.host.ui.location.LocationScreens;

/**
 * The weather report: the worker, built as WorkManager builds it, posts the observation to the
 * app server; a report the server refuses is retried, and stale data is not sent. The weather cache
 * purge worker removes cached weather files older than a week.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportWeatherWorkerTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
    }

    private static WeatherWorkerData observation(double lat, long ageMs) {
        WeatherWorkerData data = new WeatherWorkerData();
        data.setWeather("rain");
        data.setLatitude(lat);
        data.setLongitude(-0.1);
        data.setGmt(System.currentTimeMillis() - ageMs);
        data.setKeepWeatherMs(3600000L);
        return data;
    }

    private static ListenableFuture<ListenableWorker.Result> run(WeatherWorkerData data) throws Exception {
        return LocationScreens.startWorker(ReportWeatherWorker.class.getName(), data.toWorkerData());
    }

    @Test
    public void reportReachesTheServer() throws Exception {
        assertEquals(ListenableWorker.Result.success(), run(observation(51.5, 60000L)).get());
    }

    @Test
    public void refusedReportIsRetriedAndStaleReportIsCancelled() throws Exception {
        // The server answers 400 to a latitude out of range.
        assertEquals(ListenableWorker.Result.retry(), run(observation(95, 60000L)).get());
        // Two hours old with a one-hour hold: not sent.
        assertTrue(run(observation(51.5, 7200000L)).isCancelled());
    }

    @Test
    public void purgeRemovesWeekOldWeatherFiles() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "weather");
        folder.mkdirs();
        File old = new File(folder, "old.json");
        File fresh = new File(folder, "fresh.json");
        File other = new File(folder, "old.txt");
        for (File file : new File[]{old, fresh, other}) {
            assertTrue(file.createNewFile() || file.exists());
        }
        long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600000L;
        old.setLastModified(eightDaysAgo);
        other.setLastModified(eightDaysAgo);
        assertEquals(ListenableWorker.Result.success(), LocationScreens.startWorker(WeatherCachePurgeWorker.class.getName(), Data.EMPTY).get());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue(other.exists());
    }
}
