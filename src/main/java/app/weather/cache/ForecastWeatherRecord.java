/*
 * Holds a time series of forecast intervals for one location, request and provider. parseForecast
 * turns the JSON interval array into an ordered list of ForecastInterval objects chained by next
 * links, each ending where the next begins. It also records the link, update time, overall time
 * range and finish time. writeBody and writeIntervals write the same fields back in the shape
 * parseForecast reads. Interval objects are handed out by nextCachedInterval from intervalCache,
 * which grows as needed.
 */
package app.weather.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import app.weather.ForecastInterval;
import app.weather.PrecipitationAmounts;
import app.weather.entity.DataEntity;
import app.weather.entity.KeyedStringEntity;
import app.weather.entity.TimeEntity;
import app.weather.forecast.PrecipitationData;
import app.weather.forecast.WeatherLink;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.TimeRange;

public final class ForecastWeatherRecord extends WeatherRecord {
	/**
	 * Replaced as a whole only when a parse keeps at least one interval; the getter returns this
	 * list itself.
	 */
	private List<ForecastInterval> intervals;
	private String url;
	private WeatherLink link;
	private TimeEntity updateTime;
	/**
	 * Spans the first interval's start to the last interval's finish, and stays null until a parse
	 * finds both.
	 */
	private TimeRange timeRange;
	/**
	 * Parsed from the finish string of the intervals object, which is read separately from the
	 * last interval's own finish.
	 */
	private long finishMillis;
	private String finishTime;
	/**
	 * Index of the next intervalCache entry nextCachedInterval will hand out; this class only
	 * increments it or copies it.
	 */
	private int cacheTail;
	private ArrayList<ForecastInterval> intervalCache;

	public ForecastWeatherRecord(String locationId, String requestId, String providerId) {
		super(locationId, requestId, providerId);
		intervals = new ArrayList<ForecastInterval>();
		intervalCache = new ArrayList<ForecastInterval>();
	}

	/**
	 * The copy gets new interval lists holding the same interval objects. The link and updateTime
	 * references are shared, and timeRange is rebuilt from its two endpoints.
	 */
	@Override
	protected WeatherRecord createEmpty() {
		ForecastWeatherRecord result = new ForecastWeatherRecord(getLocationId(), getRequestId(), getProviderId());
		result.intervals = new ArrayList(this.intervals);
		result.setSourceName(getSourceName());
		result.link = this.link;
		result.updateTime = this.updateTime;
		result.finishMillis = this.finishMillis;
		TimeRange timeRange = this.timeRange;
		if (timeRange != null) {
			result.timeRange = new TimeRange(timeRange.start, timeRange.end);
		}
		result.cacheTail = this.cacheTail;
		result.intervalCache = new ArrayList(this.intervalCache);
		result.finishTime = this.finishTime;
		result.url = this.url;
		return result;
	}

	@Override
	protected void readBody(JsonObject json) {
		this.updateFromJson(json);
	}

	/**
	 * The array and the record-wide finish are nested in one intervals object, next to provider,
	 * optional link and updateTime, a format marker and url. parseForecast reads the same keys, so
	 * written output can be parsed again.
	 */
	@Override
	public void writeBody(Map<String,JsonElement> map) {
		JsonUtils.putObject(map, "provider", new KeyedStringEntity(getProviderId(), "id").toJsonObject());
		WeatherLink link = this.link;
		if (link != null) {
			JsonUtils.putObject(map, "link", link.toJsonObject());
		}
		DataEntity updateTime = this.updateTime;
		if (updateTime != null) {
			JsonUtils.putObject(map, "updateTime", updateTime.toJsonObject());
		}
		JsonUtils.putString(map, "format", "intervals");
		List<JsonElement> intervals = new ArrayList();
		this.writeIntervals(intervals);
		Map<String,JsonElement> intervalsMap = new LinkedHashMap<>();
		JsonUtils.putArray(intervalsMap, "interval", new JsonArray(intervals));
		JsonUtils.putString(intervalsMap, "finish", this.finishTime);
		JsonUtils.putObject(map,"intervals", new JsonObject(intervalsMap));
		JsonUtils.putString(map, "url", this.url);
	}

	private void writeIntervals(List<JsonElement> list) {
		int n = this.intervals.size();

		for (int i = 0; i < n; ++i) {
			ForecastInterval forecastInterval = this.intervals.get(i);
			Map<String,JsonElement> map = new LinkedHashMap();
			JsonUtils.putString(map, "start", Clock.formatTime(forecastInterval.getStartTime()));
			forecastInterval.getWeather().writeTo(map);
			// Only the last interval gets an explicit finish, because each earlier one ends at the
			// next start.
			if (i == n - 1) {
				JsonUtils.putString(map, "finish", this.finishTime);
			}

			list.add(new JsonObject(map));
		}
	}

	public final List<ForecastInterval> getIntervals() {
		return this.intervals;
	}

	public final WeatherLink getLink() {
		return this.link;
	}

	public final long getFinishMillis() {
		return this.finishMillis;
	}

	/**
	 * Zero stands for no update time having been parsed or copied in.
	 */
	public final long getUpdateTimeMillis() {
		TimeEntity updateTime = this.updateTime;
		return updateTime == null ? 0L : updateTime.timeMillis;
	}

	/**
	 * forecastJson supplies url, provider, link and updateTime, while the interval array and its
	 * finish come from sourceJson. The two are the same object unless a fallback was passed. A
	 * null forecastJson changes nothing, and a missing array stops once the header fields are
	 * stored.
	 */
	private void parseForecast(JsonObject forecastJson, JsonObject sourceJson) {
		if (forecastJson == null) {
			return;
		}

		String url = null;
		JsonElement urlElement = forecastJson != null ? forecastJson.get("url") : null;
		JsonPrimitive urlValue = urlElement != null ? JsonElementKt.getJsonPrimitive(urlElement) : null;
		if (urlValue != null) {
			url = urlValue.getContent();
		}
		this.url = url;
		JsonObject providerData = JsonUtils.getObject(forecastJson, "provider");
		String id = JsonUtils.getString(providerData, "id");
		this.setSourceName(id);
		JsonObject linkJson = JsonUtils.getObject(forecastJson, "link");
		// link and updateTime are replaced with new objects on every parse, whether or not the
		// JSON contains them.
		WeatherLink weatherLink = new WeatherLink();
		weatherLink.readFrom(linkJson);
		this.link = weatherLink;
		TimeEntity updateTime = new TimeEntity();
		updateTime.readFrom(JsonUtils.getObject(forecastJson, "updateTime"));
		this.updateTime = updateTime;
		JsonObject intervalsJson = JsonUtils.getObject(sourceJson, "intervals");

		JsonArray jsonArray = JsonUtils.getArray(intervalsJson, "interval");
		if (jsonArray == null) {
			return;
		}

		ForecastInterval lastInterval = null;
		JsonObject intervalData = null;
		ArrayList<ForecastInterval> forecastIntervals = new ArrayList<>();
		boolean isFirst = true;
		int n = jsonArray.size();
		for (int i = 0; i < n; i++) {
			// Entries carrying an unknown key are skipped. They are still assigned to
			// intervalData, so the closing finish below is read from the array's last element even
			// when that entry was skipped.
			intervalData = (JsonObject)jsonArray.get(i);
			String unknown = JsonUtils.getString(intervalData, "unknown");
			if (unknown != null) continue;
			// parseInterval throws when an entry has no start string. That aborts the parse,
			// leaving the header fields updated and the stored intervals as they were.
			ForecastInterval interval = parseInterval(intervalData);
			interval.requestId = this.getRequestId();
			interval.updateTimeMillis = updateTime == null ? 0L : updateTime.timeMillis;
			long ms = interval.getStartTime();
			// Entries whose start parses to a missing time are dropped and take no part in the
			// chain.
			if (Clock.isMissing(ms)) {
				continue;
			}

			if (lastInterval != null) {
				// Example: starts at 12:00 and 13:00 give dt = 3,600,000 ms. Gaps above 86,400,000
				// ms, one day, are reported, but the interval is kept.
				long dt = interval.getStartTime() - lastInterval.getStartTime();
				if (dt > 24 * 3600 * 1000 && !Intrinsics.areEqual(getProviderId(), "owm")) { // the check is skipped for OWM data
					CrashReporter.Companion reporter = CrashReporter.Companion;
					reporter.setStringKey("url", this.url);
					reporter.setStringKey("interval.start", Clock.formatDateTime(interval.getStartTime()));
					reporter.setStringKey("prevInterval.start", Clock.formatDateTime(lastInterval.getStartTime()));
					reporter.setStringKey("location", getLocationId());
					reporter.setStringKey("provider", getProviderId());
					reporter.logException(new IllegalStateException("unexpectedly long interval"));
				}

				// The previous interval ends where this one starts. If the array is out of order,
				// say 15:00 followed by 14:00, it would end before it starts, so it is dropped
				// from the list and reported.
				lastInterval.setFinishTime(interval.getStartTime());
				if (lastInterval.getFinishTime() < lastInterval.getStartTime()) {
					forecastIntervals.remove(lastInterval);
					CrashReporter.Companion reporter = CrashReporter.Companion;
					reporter.setStringKey("url", this.url);
					reporter.setStringKey("json", JsonUtils.toJsonString(forecastJson));
					reporter.setIntKey("index", i);
					reporter.setStringKey("provider", getProviderId());
					reporter.setStringKey("from", Clock.formatDateTime(lastInterval.getStartTime()));
					reporter.setStringKey("to", Clock.formatDateTime(lastInterval.getFinishTime()));
					reporter.logException(new IllegalStateException("ForecastWeatherRecord interval, from > to"));
				}

				// The next links follow array order across the intervals that were kept.
				lastInterval.next = interval;
				isFirst = false;
			}

			forecastIntervals.add(interval);
			lastInterval = interval;
		}

		// intervalData is null only for an empty array. An array whose entries were all skipped
		// also returns here with the stored intervals unchanged.
		if (intervalData == null || forecastIntervals.isEmpty()) {
			return;
		}

		// At least one interval was kept, so the list has a first entry.
		ForecastInterval firstInterval = forecastIntervals.get(0);
		ForecastInterval lastIntervals = lastInterval != null ? lastInterval : firstInterval;
		if (lastInterval != null) {
			// The last kept interval has no successor, so its finish comes from the finish string
			// of the array's last element.
			lastInterval.setFinishTime(Clock.parseTime(JsonUtils.getString(intervalData, "finish")));
		}

		this.intervals = forecastIntervals;
		// Both ends must be known to build timeRange. Otherwise the intervals are still stored,
		// but this method does not set hasWeather, and finishTime and finishMillis keep their
		// earlier values.
		if (!Clock.isMissing(firstInterval.getStartTime()) && !Clock.isMissing(lastIntervals.getFinishTime())) {
			this.timeRange = new TimeRange(firstInterval.getStartTime(), lastIntervals.getFinishTime());
			this.finishTime = JsonUtils.getString(intervalsJson, "finish");
			this.finishMillis = Clock.parseTime(this.finishTime);
			this.hasWeather = true;
		}
		else {
			Logger.logSevere("ForecastWeather.update(), start or end time is missing");
		}
	}

	// Reuses a cached interval object or creates a new one
	private ForecastInterval nextCachedInterval() {
		// An entry taken from the cache has its next link cleared so it starts outside any earlier
		// chain. cacheTail advances on both paths.
		ForecastInterval result;
		if (this.cacheTail < this.intervalCache.size()) {
			result = this.intervalCache.get(this.cacheTail);
			result.next = null;
		}
		else {
			result = new ForecastInterval();
			this.intervalCache.add(result);
		}

		++this.cacheTail;
		return result;
	}

	/**
	 * Fills one interval in this order: the start time, the general weather fields, an explicit
	 * precipitation amount, then refresh on the weather so derived values see the final amount.
	 */
	private ForecastInterval parseInterval(JsonObject json) {
		ForecastInterval interval = nextCachedInterval();
		String jsonTime = JsonUtils.getString(json, "start");
		if (jsonTime == null) {
			throw new RuntimeException("start missing, n...\n" + JsonUtils.toJsonString(json));
		}

		interval.setStartTime(Clock.parseTime(jsonTime));
		interval.getWeather().updateFrom(json);
		JsonObject jsonPrecipitation = JsonUtils.getObject(json, "sky/precipitation");
		if (jsonPrecipitation != null) {
			PrecipitationData precipitation = interval.getWeather().sky.precipitation;
			JsonObject amountData = JsonUtils.getObject(jsonPrecipitation, "amount");
			if (amountData != null) {
				String value = JsonUtils.getString(amountData, "value");
				// getFloat runs only when a value string is present, and a NaN result is ignored.
				// An existing amounts object is kept while amount is overwritten.
				if (value != null) {
					float amount = JsonUtils.getFloat(amountData, "value");
					if (!Float.isNaN(amount)) {
						if (precipitation.amounts == null) {
							precipitation.amounts = PrecipitationAmounts.of(amount);
						}

						precipitation.amount = amount;
					}
				}
			}
		}

		interval.getWeather().refresh();
		return interval;
	}

	public final void updateFromJson(JsonObject json) {
		parseForecast(json, json);
	}

	/**
	 * With a null fallback this behaves exactly like updateFromJson.
	 */
	public final void updateFromJsonWithFallback(JsonObject json, JsonObject fallbackJson) {
		this.parseForecast(json, fallbackJson != null ? fallbackJson : json);
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		// This hasWeather text reflects whether intervals is non-empty, not the hasWeather field.
		return super.toString() + ": location=" + this.getLocationId() + ", request=" + this.getRequestId() + ", provider=" + this.getProviderId() + ", hasWeather=" + (!this.intervals.isEmpty());
	}
}
