/*
 * Holds the device's geo-location state (coordinates, altitude, accuracy, location id, city-id
 * timestamps, landscape, season and the "current"/"forecast" provider ids) and reports changes as
 * a batched delta. Each setter writes the field only when the value differs, then opens or reuses
 * one shared LocationInfoDelta. Changes other than position, altitude and accuracy also mark that
 * delta major. Nothing is announced until dispatchChanges() sends the collected delta as one
 * change event. readJson and writeJson move the same fields to and from JSON.
 */
package yo.lib.mp.model.location.geo;

import java.util.Map;
import java.util.Objects;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.time.Clock;

import yo.lib.mp.model.location.CoordinateFormat;

public final class GeoLocationInfo {
	/**
	 * The single delta that gathers every change since the last dispatchChanges(); it is null
	 * while nothing has changed.
	 */
	private LocationInfoDelta pendingUpdate;
	private boolean deferred;

	public GeoLocationInfo() {
	}

	private String currentProviderId;
	private String forecastProviderId;

	/**
	 * While deferred is on, every getter, setter, readJson, writeJson and toString first calls the
	 * platform factory's validate(); setDeferred itself skips this step.
	 */
	private final void flushIfDeferred() {
		if (deferred) {
			PlatformKt.getPlatformFactoryAlt().validate();
		}
	}

	/**
	 * pendingUpdate is cleared before dispatching, so a change a listener makes during the event
	 * opens a fresh delta for the next call. Otherwise that change would be folded into the delta
	 * already sent and never get its own event.
	 */
	public final void dispatchChanges() {
		flushIfDeferred();
		LocationInfoDelta pending = pendingUpdate;
		if (pending == null) {
			return;
		}
		DeltaEvent e = new DeltaEvent(LibEvent.Companion.changeType(), pending);
		pendingUpdate = null;
		events.dispatch(e);
	}

	private EventFlow<LibEvent> events = new EventFlow<>(false, 1, null);
	/**
	 * NaN marks an unknown value: writeJson leaves these fields out, and the coordinates count as
	 * known only when neither is NaN.
	 */
	private float accuracy = Float.NaN;
	private double altitude = Double.NaN;
	private long firstCityIdTimestamp;
	private String landscape;
	private long lastCityIdTimestamp;
	private double latitude = Double.NaN;
	private String locationId;
	private double longitude = Double.NaN;
	private String seasonId;


	public final float getAccuracy() {
		flushIfDeferred();
		return accuracy;
	}

	public final double getAltitude() {
		flushIfDeferred();
		return altitude;
	}

	public final long getFirstCityIdTimestamp() {
		flushIfDeferred();
		return this.firstCityIdTimestamp;
	}

	public final String getLandscape() {
		flushIfDeferred();
		return this.landscape;
	}

	public final long getLastCityIdTimestamp() {
		flushIfDeferred();
		return this.lastCityIdTimestamp;
	}

	public final double getLatitude() {
		flushIfDeferred();
		return latitude;
	}

	public final String getLocationId() {
		flushIfDeferred();
		return this.locationId;
	}

	public final double getLongitude() {
		flushIfDeferred();
		return this.longitude;
	}

	/**
	 * Only "current" and "forecast" have providers; any other request id gives null.
	 */
	public final String getProviderId(String requestId) {
		flushIfDeferred();
		if (Objects.equals("current", requestId)) {
			return this.currentProviderId;
		}
		if (Objects.equals("forecast", requestId)) {
			return this.forecastProviderId;
		}
		return null;
	}

	public final String getSeasonId() {
		flushIfDeferred();
		return this.seasonId;
	}

	public final boolean readJson(JsonObject item, JsonObject rawLocation) {
		JsonObject location;
		flushIfDeferred();
		if (item == null) {
			return false;
		}
		// Landscape and both provider ids always come from item. An empty provider string is
		// stored as null, so {"currentProviderId": ""} leaves currentProviderId null.
		setLandscape(JsonUtils.getString(item, "landscape"));
		this.currentProviderId = JsonUtils.getString(item, "currentProviderId");
		this.forecastProviderId = JsonUtils.getString(item, "forecastProviderId");
		if (Objects.equals("", this.currentProviderId)) {
			this.currentProviderId = null;
		}
		if (Objects.equals("", this.forecastProviderId)) {
			this.forecastProviderId = null;
		}
		// With rawLocation given, position, id, timestamps, altitude, accuracy and season are read
		// from it instead of item.
		if (rawLocation != null) {
			location = rawLocation;
		} else {
			location = item;
		}
		double latitude = JsonUtils.getDouble(location, "latitude");
		double longitude = JsonUtils.getDouble(location, "longitude");
		// The location id and city-id timestamps are taken only together with a full coordinate
		// pair; a fix missing either coordinate keeps the previous ones.
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			setCoordinates(latitude, longitude);
			setLocationId(JsonUtils.getString(location, "locationId"));
			setFirstCityIdTimestamp(Clock.parseTimestamp(JsonUtils.getString(location, "firstCityIdTimestamp")));
			setLastCityIdTimestamp(Clock.parseTimestamp(JsonUtils.getString(location, "lastCityIdTimestamp")));
		}
		setAltitude(JsonUtils.getDouble(location, "altitude"));
		setAccuracy(JsonUtils.getFloat(location, "accuracy"));
		setSeasonId(JsonUtils.getString(location, "seasonId"));
		return true;
	}

	/**
	 * Lazily creates the shared delta, so several setter calls before one dispatchChanges()
	 * produce a single event.
	 */
	public final LocationInfoDelta obtainPendingUpdate() {
		flushIfDeferred();
		LocationInfoDelta result = this.pendingUpdate;
		if (result == null) {
			result = new LocationInfoDelta();
			this.pendingUpdate = result;
		}
		return result;
	}


	/**
	 * Position, altitude and accuracy changes open a delta without marking it major. Because NaN
	 * never equals itself, setting NaN over NaN still opens a delta.
	 */
	public final void setAccuracy(float value) {
		flushIfDeferred();
		if (this.accuracy == value) {
			return;
		}
		this.accuracy = value;
		obtainPendingUpdate();
	}

	public final void setAltitude(double value) {
		flushIfDeferred();
		if (this.altitude == value) {
			return;
		}
		this.altitude = value;
		obtainPendingUpdate();
	}

	public final void setCoordinates(double latitude, double longitude) {
		flushIfDeferred();
		if (this.getLatitude() == latitude && this.getLongitude() == longitude) {
			return;
		}
		this.latitude = latitude;
		this.longitude = longitude;
		obtainPendingUpdate();
	}

	/**
	 * This setter has no equality check, so each call marks the delta major even when the
	 * timestamp is the same; setLastCityIdTimestamp behaves the same way.
	 */
	public final void setFirstCityIdTimestamp(long value) {
		flushIfDeferred();
		this.firstCityIdTimestamp = value;
		LocationInfoDelta weatherSectionUpdate = this.obtainPendingUpdate();
		weatherSectionUpdate.major = true;
	}

	public final void setLandscape(String value) {
		flushIfDeferred();
		if (Objects.equals(this.landscape, value)) {
			return;
		}
		this.landscape = value;
		LocationInfoDelta weatherSectionUpdate = this.obtainPendingUpdate();
		weatherSectionUpdate.major = true;
	}


	public final void setLastCityIdTimestamp(long value) {
		flushIfDeferred();
		this.lastCityIdTimestamp = value;
		LocationInfoDelta weatherSectionUpdate = this.obtainPendingUpdate();
		weatherSectionUpdate.major = true;
	}


	public final void setLocationId(String value) {
		flushIfDeferred();
		if (Objects.equals(this.locationId, value)) {
			return;
		}
		this.locationId = value;
		LocationInfoDelta weatherSectionUpdate = this.obtainPendingUpdate();
		weatherSectionUpdate.major = true;
		return;
	}

	public final void setDeferred(boolean value) {
		this.deferred = value;
	}


	public final void setProviderId(String requestId, String providerId) {
		flushIfDeferred();
		// An empty provider id is reported to the crash reporter under the request id and then
		// treated as null.
		if (Objects.equals("", providerId)) {
			CrashReporter.Companion reporter = CrashReporter.Companion;
			reporter.setStringKey("requestId", requestId);
			reporter.report(new IllegalStateException("LocationInfo.setProviderId(), providerId is empty string"));
			providerId = null;
		}
		// With an unknown request id, getProviderId gives null, so a null providerId returns here.
		// For example, setProviderId("hourly", null) does nothing, while setProviderId("hourly",
		// "x") reaches the throw.
		if (Objects.equals(this.getProviderId(requestId), providerId)) {
			return;
		}
		if (Objects.equals(requestId, "current")) {
			this.currentProviderId = providerId;
		} else if (Objects.equals(requestId, "forecast")) {
			this.forecastProviderId = providerId;
		} else {
			throw new IllegalStateException(("Unexpected " + "providerId=" + providerId));
		}
		LocationInfoDelta weatherSectionUpdate = this.obtainPendingUpdate();
		weatherSectionUpdate.major = true;
	}

	public final void setSeasonId(String value) {
		flushIfDeferred();
		if (Objects.equals(this.seasonId, value)) {
			return;
		}
		this.seasonId = value;
		LocationInfoDelta weatherSectionUpdate = this.obtainPendingUpdate();
		weatherSectionUpdate.major = true;
	}

	public final void writeJson(Map<String, JsonElement> parent) {
		flushIfDeferred();
		// Latitude and longitude are written only as a pair, and altitude and accuracy only when
		// known. The id, timestamps, landscape, providers and season are always put.
		if (!Double.isNaN(this.getLatitude()) && !Double.isNaN(this.getLongitude())) {
			JsonUtils.put(parent, "latitude", CoordinateFormat.Companion.formatLatitude(this.getLatitude()));
			JsonUtils.put(parent, "longitude", CoordinateFormat.Companion.formatLongitude(this.getLongitude()));
		}
		if (!Double.isNaN(this.getAltitude())) {
			JsonUtils.put(parent, "altitude", CoordinateFormat.Companion.formatAltitude(this.getAltitude()));
		}
		if (!Float.isNaN(this.getAccuracy())) {
			JsonUtils.put(parent, "accuracy", CoordinateFormat.Companion.formatAccuracy(this.getAccuracy()));
		}
		JsonUtils.put(parent, "locationId", this.getLocationId());
		JsonUtils.put(parent, "firstCityIdTimestamp", Clock.formatTimestamp(this.getFirstCityIdTimestamp()));
		JsonUtils.put(parent, "lastCityIdTimestamp", Clock.formatTimestamp(this.getLastCityIdTimestamp()));
		JsonUtils.put(parent, "landscape", this.getLandscape());
		JsonUtils.put(parent, "currentProviderId", this.currentProviderId);
		JsonUtils.put(parent, "forecastProviderId", this.forecastProviderId);
		JsonUtils.put(parent, "seasonId", this.getSeasonId());
	}

	@Override
	public String toString() {
		flushIfDeferred();
		return "locatoinId=" + this.getLocationId() + " latitude=" + this.getLatitude() + "\nlongitude=" + this.getLongitude() + "\naltitude=" + this.getAltitude() + "\naccuracy=" + this.getAccuracy() + "\nlandscape=" + this.getLandscape() + "\ncurrentProviderId=" + this.currentProviderId + "\nforecastProviderId=" + this.forecastProviderId + "\nseasonId=" + this.getSeasonId();
	}
}
