/*
 * Tests for the weather cache with the clock pinned to NOW and the cache emptied before and after
 * each test, so that no record or time leaks between tests. Records are built directly and filled
 * from json with applyBody, updateFromJson or readJson. They then go through save, put or find on
 * WeatherManager's cache, or round-trip through toJson and readJson. Freshness is checked by
 * moving Clock relative to NOW and changing expireAgeSec.
 */
package app.weather.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import kotlinx.serialization.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.weather.ForecastInterval;
import app.weather.WeatherManager;
import app.weather.WeatherRequest;
import rs.lib.mp.AppContext;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.time.Clock;

/**
 * The weather cache: a saved record is loaded back from its file with its weather (a station's
 * record apart from the location's), forecast
 * intervals survive the json round trip, and the freshness rules decide when a record is stale.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherCacheTest {
    /**
     * Every download and expiry time below is an offset in milliseconds from this pinned instant.
     */
    private static final long NOW = Clock.create(2020, 6, 1, 12, 0, 0);

    @Before
    public void setUp() {
        // The cache saves records to files, so the application context has to be set before any
        // record is saved.
        AppContext.Companion.setContext(RuntimeEnvironment.getApplication());
        Clock.setTime(NOW);
        // Cleared here as well as in tearDown, so that a record left by an earlier test cannot be
        // found.
        WeatherManager.getCache().clear();
    }

    @After
    public void tearDown() {
        // Undoes the pinned time set in setUp.
        Clock.setTime(0);
        WeatherManager.getCache().clear();
    }

    /**
     * The cast assumes the text is a json object. Any other top-level value would throw
     * ClassCastException.
     */
    private static JsonObject json(String text) {
        return (JsonObject) JsonUtils.parse(text);
    }

    @Test
    public void savedCurrentWeatherIsLoadedBackFromItsFile() throws Exception {
        CurrentWeatherRecord saved = new CurrentWeatherRecord("2643743", "current", "foreca");
        saved.applyBody(json("{\"temperature\":{\"value\":\"12.5\"},\"humidity\":{\"value\":\"80\"}}"));
        // The record was downloaded 60 s ago with a 600 s age, so it is well within its freshness.
        saved.setSuccessfulDownloadTimeMillis(NOW - 60_000);
        saved.expireAgeSec = 600;
        WeatherManager.getCache().save(saved);
        // The test relies on clear() leaving the saved file in place, so that the load below has
        // to read it back from disk.
        WeatherManager.getCache().clear();

        WeatherRequest request = new WeatherRequest("2643743", "current", "foreca");
        LoadFromCacheTask task = new LoadFromCacheTask(request);
        task.start();
        // Idles the main looper and sleeps 10 ms per pass, up to 500 passes (about 5 s), so that
        // work the task posts back to the main looper can finish.
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(task.isSuccess());
        CurrentWeatherRecord loaded = (CurrentWeatherRecord) task.getRecord();
        assertNotNull(loaded);
        assertTrue(loaded.hasWeather);
        assertEquals(12.5f, loaded.payload.temperature.getValue(), 0f);
        assertEquals(80f, loaded.payload.humidity.getValue(), 0f);
        assertTrue(loaded.isFresh());
        assertTrue(WeatherManager.hasFreshRecord("2643743", "current", "foreca"));

        // A station's weather (as the station list loads it) is kept apart from the location's.
        CurrentWeatherRecord station = new CurrentWeatherRecord("2643743", "current", "foreca");
        // This record has the same location and request ids but also a station id. Saving it must
        // not replace the location's record, so the find below still returns 12.5 rather than 3.
        station.readJson(json("{\"locationId\":\"2643743\",\"requestId\":\"current\",\"stationId\":\"EGLL\",\"weather\":{\"temperature\":{\"value\":\"3\"}}}"));
        WeatherManager.getCache().save(station);
        assertEquals(12.5f, ((CurrentWeatherRecord) WeatherManager.getCache().find(request, false)).payload.temperature.getValue(), 0f);
    }

    @Test
    public void forecastIntervalsSurviveTheRoundTrip() {
        ForecastWeatherRecord record = new ForecastWeatherRecord("2643743", "forecast", "foreca");
        // The first interval has no finish of its own, so the test expects it to end where the
        // second one starts, three hours after its own start. The second interval keeps its
        // explicit finish.
        record.updateFromJson(json("{\"intervals\":{\"finish\":\"2020-06-01T06:00:00Z\",\"interval\":["
            + "{\"start\":\"2020-06-01T00:00:00Z\",\"temperature\":{\"value\":\"10\"}},"
            + "{\"start\":\"2020-06-01T03:00:00Z\",\"temperature\":{\"value\":\"14\"},\"finish\":\"2020-06-01T06:00:00Z\"}]}}"));
        record.setSuccessfulDownloadTimeMillis(NOW);

        ForecastWeatherRecord copy = new ForecastWeatherRecord("2643743", "forecast", "foreca");
        // The copy is a fresh record filled only from the first record's json, so everything
        // asserted below must survive toJson and readJson.
        copy.readJson(record.toJson());

        assertTrue(copy.hasWeather);
        List<ForecastInterval> intervals = copy.getIntervals();
        assertEquals(2, intervals.size());
        assertEquals(Clock.create(2020, 6, 1, 3, 0, 0), intervals.get(0).getFinishTime());
        assertEquals(intervals.get(1).getStartTime(), intervals.get(0).getFinishTime());
        assertEquals(Clock.create(2020, 6, 1, 6, 0, 0), intervals.get(1).getFinishTime());
        assertEquals(14f, intervals.get(1).getWeather().temperature.getValue(), 0f);
    }

    @Test
    public void aForecastWhoseIntervalsAreAllUnknownIsReadAsNoWeather() {
        ForecastWeatherRecord record = new ForecastWeatherRecord("2643743", "forecast", "foreca");
        // Every interval is marked unknown and none carries a value, so the record must report
        // that it has no weather.
        record.updateFromJson(json("{\"intervals\":{\"interval\":[{\"unknown\":\"1\"},{\"unknown\":\"1\"}]}}"));
        assertFalse(record.hasWeather);
    }

    @Test
    public void aCopyFromTheCacheIsItsOwnAndAClearedOneKeepsNoUpdateTime() {
        CurrentWeatherRecord saved = new CurrentWeatherRecord("2643743", "current", "foreca");
        saved.applyBody(json("{\"temperature\":{\"value\":\"12.5\"},\"updateTime\":{\"value\":\"2020-06-01T11:00:00Z\"}}"));
        WeatherManager.getCache().put(saved);
        WeatherRequest request = new WeatherRequest("2643743", "current", "foreca");
        // With true, find returns a separate copy. Clearing that copy leaves the cached record's
        // 12.5 in place.
        CurrentWeatherRecord copy = (CurrentWeatherRecord) WeatherManager.getCache().find(request, true);
        copy.payload.clear();
        assertEquals(12.5f, saved.payload.temperature.getValue(), 0f);

        // A cleared weather is written without its old update time.
        saved.payload.clear();
        assertFalse(JsonUtils.getObject(saved.toJson(), "weather").containsKey("updateTime"));
    }

    @Test
    public void freshnessFollowsTheExpireAgeAndTheRequestKind() {
        CurrentWeatherRecord record = new CurrentWeatherRecord("1", "current", "foreca");
        // A record that has never been downloaded is both not fresh and outdated.
        assertFalse(record.isFresh());
        assertTrue(record.isOutdated());

        // The download was 660 s before NOW with a 600 s age, so it expired 60 s ago. The 65 s
        // grace keeps it fresh until NOW plus 5 s, and NOW plus 6 s is past that.
        record.setSuccessfulDownloadTimeMillis(NOW - 660_000);
        record.expireAgeSec = 600;
        assertTrue(record.isFresh()); // 65 s of grace beyond the age
        Clock.setTime(NOW + 6_000);
        assertFalse(record.isFresh());
        // Under the 30 minute default, a download at NOW minus 660 s expires at NOW plus 1140 s.
        // That is still ahead at NOW plus 6 s, but an hour after NOW the record is outdated.
        record.expireAgeSec = -1; // the 30 minute default
        assertTrue(record.isFresh());
        assertFalse(record.isOutdated());
        Clock.setTime(NOW + 3_600_000);
        assertTrue(record.isOutdated());

        // A download time in the future is taken as now.
        record.setSuccessfulDownloadTimeMillis(NOW + 7_200_000);
        // The clock now reads NOW plus 3,600,000. The download time of NOW plus 7,200,000 lies in
        // the future, so it is taken as the clock's time, and expiry is that time plus the
        // 1,800,000 ms default.
        assertEquals(Clock.now() + 1_800_000, record.getExpireTimeMillis());

        CurrentWeatherRecord foreign = new CurrentWeatherRecord("1", "current", "foreca");
        // The record was created for the current request, but the json names another request id,
        // so readJson must leave it without weather.
        foreign.readJson(json("{\"requestId\":\"radar\",\"weather\":{\"temperature\":{\"value\":\"3\"}}}"));
        assertFalse(foreign.hasWeather);
    }
}
