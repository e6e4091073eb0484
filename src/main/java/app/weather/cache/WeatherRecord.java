/*
 * Base type for cached weather: it holds the identifiers, download times, expiry, error and
 * station, and leaves the weather body to subclasses. readJson reads the header and passes the
 * inner weather object to readBody. toJson writes the body under weather via writeBody, then the
 * header. clone builds a subclass copy through createEmpty and then copies the header fields.
 * isFresh and isOutdated judge age from the successful download time, which normalizeTime keeps
 * from lying in the future.
 */
package app.weather.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.ErrorSerializer;
import rs.lib.mp.RsError;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.time.Clock;

public abstract class WeatherRecord {
	public static final RecordHelper factory = new RecordHelper();

	private String locationId;
	private String requestId;
	private final String providerId;
	/**
	 * This is a date of downloading weather data from the provider.
	 */
	private String downloadTime;
	/**
	 * Time of the successful download.
	 */
	private String successfulDownloadTime;

	/**
	 * Expiration age of the downloaded data in seconds.
	 * 
	 * If -1 then the default of 30 minutes is used.
	 */
	public int expireAgeSec;

	/**
	 * RS error object in case the download failed.
	 */
	public RsError error;

	public String stationId;
	private String sourceName;
	public boolean isCached;
	/**
	 * True if the record holds weather data.
	 */
	public boolean hasWeather;

	public WeatherRecord(String locationId, String requestId, String providerId) {
		this.locationId = locationId;
		this.requestId = requestId;
		this.providerId = providerId;
	}

	// A time more than a second in the future is replaced by the current time
	private String normalizeTime(String timeIso) {
		// Null and empty strings are returned as they are. Example: with now at 10:00:00.000, a
		// time of 10:00:01.500 becomes the formatted now, while 10:00:00.900 is kept.
		long now = Clock.now();
		long timeMillis = (timeIso == null || Intrinsics.areEqual(timeIso, "")) ? 0L : Clock.parseTime(timeIso);
		if (timeMillis != 0 && timeMillis > now + 1000) {
			timeIso = Clock.formatTime(now);
		}

		return timeIso;
	}

	/**
	 * Null and empty both map to zero, the value isOutdated checks for.
	 */
	private long getSuccessfulDownloadMillis() {
		if (successfulDownloadTime == null)
			return 0;

		if (Intrinsics.areEqual(successfulDownloadTime, ""))
			return 0;

		return Clock.parseTime(successfulDownloadTime);
	}

	private void setDownloadTime(String downloadTime) {
		this.downloadTime = normalizeTime(downloadTime);
	}

	private void setSuccessfulDownloadTime(String successfulDownloadTime) {
		this.successfulDownloadTime = normalizeTime(successfulDownloadTime);
	}

	protected abstract WeatherRecord createEmpty();

	/**
	 * The weather object is written only when hasWeather is true. The header always follows, so a
	 * record without data still serializes its identifiers, times and error.
	 */
	private void writeWeather(Map<String,JsonElement> map) {
		if (hasWeather) {
			LinkedHashMap<String,JsonElement> writeMap = new LinkedHashMap<>();
			writeBody(writeMap);
			map.put("weather", new JsonObject(writeMap));
		}
		writeHeader(map);
	}

	/**
	 * The keys match the ones readJson reads, and the error is nested through ErrorSerializer only
	 * when present.
	 */
	private void writeHeader(Map<String, JsonElement> map) {
		JsonUtils.putString(map, "locationId", locationId);
		JsonUtils.putString(map, "requestId", requestId);
		JsonUtils.putString(map, "successfulDownloadTime", successfulDownloadTime);
		JsonUtils.putString(map, "downloadTime", downloadTime);
		JsonUtils.putInt(map, "expireAgeSec", expireAgeSec);
		RsError error = this.error;
		if (error != null) {
			LinkedHashMap<String, JsonElement> errorMap = new LinkedHashMap<>();
			ErrorSerializer.INSTANCE.write(error, errorMap);
			map.put("error", new JsonObject(errorMap));
		}
		JsonUtils.putString(map, "stationId", stationId);
	}

	public abstract void writeBody(Map<String, JsonElement> map);

	public final String getDownloadTime() {
		return downloadTime;
	}

	public final long getDownloadTimeMillis() {
		return downloadTime == null || Intrinsics.areEqual(downloadTime, "") ? 0 : Clock.parseTime(this.downloadTime);
	}

	/**
	 * Example: a successful download at 12:00:00 with expireAgeSec 600 expires at 12:11:05,
	 * because getExpireAgeSeconds adds 65 seconds. With -1 the age is 1800 seconds, giving
	 * 12:30:00.
	 */
	public final long getExpireTimeMillis() {
		if (this.successfulDownloadTime == null)
			return 0;

		return Clock.parseTime(this.successfulDownloadTime) + this.getExpireAgeSeconds() * 1000;
	}

	public final long getExpireAgeSeconds() {
		if (expireAgeSec == -1)
			return 30 * 60;

		if (expireAgeSec == -1)
			return 30 * 60;
		
		return (long) expireAgeSec + 65;
	}

	public final String getProviderId() {
		return providerId;
	}

	public final String getRequestId() {
		return requestId;
	}

	public final void setDownloadTimeMillis(long millis) {
		setDownloadTime(factory.formatTime(millis));
	}

	/**
	 * An expiry that Clock reports as missing counts as not fresh. The comparison is inclusive, so
	 * the record is still fresh at the exact expiry millisecond.
	 */
	public final boolean isFresh() {
		long expires = getExpireTimeMillis();
		if (Clock.isMissing(expires)) return false;
		return Clock.now() <= expires;
	}

	public final void setSuccessfulDownloadTimeMillis(long millis) {
		setSuccessfulDownloadTime(factory.formatTime(millis));
	}

	public final boolean isOutdated() {
		long now = Clock.now();
		long successfulDownloadMillis = getSuccessfulDownloadMillis();
		// A missing download time counts as outdated
		if (successfulDownloadMillis == 0)
			return true;

		long maxAge;
		// Maximum ages are fixed per request id, and any id other than current or forecast,
		// nowcasting included, throws. Example: a forecast downloaded 8 h 1 min ago is outdated,
		// one downloaded 7 h ago is not.
		String id = this.requestId;
		if (Intrinsics.areEqual(id, "current")) {
			maxAge = 3600 * 1000;
		}
		else if (Intrinsics.areEqual(id, "forecast")) {
			maxAge = 8 * 3600 * 1000;
		}
		else {
			throw new IllegalStateException("Unexpected requestId=" + requestId);
		}

		return now - successfulDownloadMillis > maxAge;
	}

	/**
	 * On a request id other than current, forecast or nowcasting, this logs to the crash reporter
	 * and returns. By then locationId and requestId are already overwritten, while the body,
	 * times, error and station keep their earlier values.
	 */
	public final void readJson(JsonObject weatherJson) {
		String locationId = JsonUtils.getStringOrDefault(weatherJson, "locationId", "");
		if (locationId == null) {
			CrashReporter.Companion.logException(new IllegalStateException("locationId missing in weatherJson"));
			return;
		}
		this.locationId = locationId;

		String requestId = JsonUtils.getStringOrDefault(weatherJson, "requestId", "");
		if (requestId == null) {
			CrashReporter.Companion.logException(new IllegalStateException("requestId missing in weatherJson"));
			return;
		}
		this.requestId = requestId;
		boolean validRequestId = requestId.equals("current") || requestId.equals("forecast") || requestId.equals("nowcasting");
		if (!validRequestId) {
			CrashReporter.Companion reporter = CrashReporter.Companion;
			reporter.setStringKey("requestId", requestId);
			reporter.logException(new IllegalStateException("unexpected requestId"));
			return;
		}

		// The body is looked up under weather, then under weatherModel. hasWeather shows whether
		// either was found, and readBody can set it again.
		JsonObject weather = null;
		JsonElement weatherElement = weatherJson != null ? weatherJson.get("weather") : null;
		if (weatherElement != null) {
			weather = JsonElementKt.getJsonObject(weatherElement);
		}
		if (weather == null) {
			JsonElement weatherModelElement = weatherJson != null ? weatherJson.get("weatherModel") : null;
			weather = weatherModelElement != null ? JsonElementKt.getJsonObject(weatherModelElement) : null;
		}

		hasWeather = weather != null;
		if (hasWeather) {
			readBody(weather);
		}

		// Times pass through normalizeTime, and a missing expireAgeSec reads as 0. An absent error
		// leaves any earlier error in place.
		setSuccessfulDownloadTime(JsonUtils.getString(weatherJson, "successfulDownloadTime"));
		setDownloadTime(JsonUtils.getString(weatherJson, "downloadTime"));
		this.expireAgeSec = JsonUtils.getIntOrDefault(weatherJson, "expireAgeSec", 0);
		JsonObject errorJson = JsonUtils.getObject(weatherJson, "error");
		if (errorJson != null) {
			this.error = ErrorSerializer.INSTANCE.read(errorJson);
		}
		this.stationId = JsonUtils.getString(weatherJson, "stationId");
	}

	public final JsonObject toJson() {
		LinkedHashMap<String, JsonElement> map = new LinkedHashMap<>();
		writeWeather(map);
		return new JsonObject(map);
	}

	protected abstract void readBody(JsonObject json);

	/**
	 * Parses a weather body directly, without the header handling and request id checks of
	 * readJson.
	 */
	public final void applyBody(JsonObject json) {
		readBody(json);
	}

	/**
	 * Header times go through the setters, so they are normalized again against the current clock.
	 * error is shared by reference.
	 */
	@Override
	public Object clone() {
		WeatherRecord result = createEmpty();
		result.setDownloadTime(this.downloadTime);
		result.setSuccessfulDownloadTime(this.successfulDownloadTime);
		result.expireAgeSec = this.expireAgeSec;
		result.error = this.error;
		result.stationId = this.stationId;
		result.hasWeather = this.hasWeather;
		return result;
	}

	public final String getLocationId() {
		return this.locationId;
	}

	public final String getSourceName() {
		return this.sourceName;
	}

	public final void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public static interface Listener {
		void onReady(WeatherRecord weatherCacheRecord);
	}

	public static final class RecordHelper {
		private RecordHelper() {
		}

		public final String formatTime(long time) {
			return Clock.formatTime(time);
		}

		/**
		 * Returns null for a null record instead of calling clone.
		 */
		public final WeatherRecord copyOf(WeatherRecord r) {
			return r == null ? null : (WeatherRecord) r.clone();
		}		
	}
}
