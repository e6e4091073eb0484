/*
 * Holds the current-conditions snapshot for one location, request and provider as a WeatherRecord.
 * The base class drives serialization: it passes the inner weather object to readBody and asks
 * writeBody to fill a map from payload.
 */
package app.weather.cache;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import app.weather.Weather;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.json.JsonUtils;

public final class CurrentWeatherRecord extends WeatherRecord {
	/**
	 * readBody merges into this object rather than replacing it, and createEmpty gives each copy
	 * its own clone.
	 */
	public Weather payload = new Weather();

	public CurrentWeatherRecord(String locationId, String requestId, String providerId) {
		super(locationId, requestId, providerId);
	}

	/**
	 * The base clone copies the header fields after this returns, so only the identifiers and
	 * payload are set here.
	 */
	@Override
	protected WeatherRecord createEmpty() {
		CurrentWeatherRecord result = new CurrentWeatherRecord(getLocationId(), getRequestId(), getProviderId());
		result.payload = (Weather) this.payload.clone();
		return result;
	}

	@Override
	protected void readBody(JsonObject json) {
		if (json == null) return;
		JsonElement intervalsElement = json.get("intervals");
		// A current record is not expected to carry forecast intervals. When an intervals entry is
		// present, the request id and whole JSON go into a crash report, and reading still
		// continues.
		if ((intervalsElement == null ? null : JsonElementKt.getJsonObject(intervalsElement)) != null) {
			CrashReporter.Companion reporter = CrashReporter.Companion;
			reporter.setStringKey("requestId", getRequestId());
			reporter.setStringKey("jsonWeather", JsonUtils.toJsonString(json));
			reporter.logException(new IllegalStateException("Current weather includes intervals"));
		}
		JsonElement providerElement = json.get("provider");
		JsonObject provider = providerElement != null ? JsonElementKt.getJsonObject(providerElement) : null;
		JsonElement idElement = provider != null ? provider.get("id") : null;
		JsonPrimitive idValue = idElement != null ? JsonElementKt.getJsonPrimitive(idElement) : null;
		// A missing provider object or id sets the source name to null.
		String providerId = idValue != null ? idValue.getContent() : null;
		setSourceName(providerId);
		payload.updateFrom(json);
		// This is set even when the JSON held no usable weather fields.
		hasWeather = true;
	}

	@Override
	public void writeBody(Map<String,JsonElement> map) {
		payload.writeTo(map);
	}

	@Override
	public String toString() {
		return super.toString() + ": location=" + this.getLocationId() + ", request=" + this.getRequestId() + ", provider=" + this.getProviderId() + ", have = " + this.payload.available;
	}
}
