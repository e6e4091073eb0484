package app.weather;

import java.util.Arrays;
import java.util.List;

/**
 * What weather to load: location id, request id ("current", "forecast" or "nowcasting") and
 * provider id (null for the selected or default provider).
 */
public final class WeatherRequest {
    public static final String CURRENT = "current";
    public static final String FORECAST = "forecast";
    public static final String NOWCASTING = "nowcasting";
    public static final List<String> REQUEST_IDS = Arrays.asList(CURRENT, FORECAST, NOWCASTING);
    public static final String DEFAULT_MODE = "default";

    private final String locationId;
    private String requestId;
    public String providerId;
    public String stationId;
    public String clientItem;
    public String source;
    public long delayMs;
    /**
     * Download even when a fresh record is cached.
     */
    public boolean forceUpdate;
    /**
     * Started by the user, e.g. a refresh tap.
     */
    public boolean manual;
    /**
     * Started while the app is in the background.
     */
    public boolean background;
    /**
     * Loaded ahead of need, e.g. a widget's weather: a background load.
     */
    public boolean prefetch;
    /**
     * A loader whose request is disabled starts no loads.
     */
    public boolean enabled = true;
    public String mode = DEFAULT_MODE;
    /**
     * The loaded record may be kept in the weather cache (set by the stations list).
     */
    public boolean cacheable;

    public WeatherRequest(String locationId, String requestId) {
        this(locationId, requestId, null);
    }

    public WeatherRequest(String locationId, String requestId, String providerId) {
        if (!REQUEST_IDS.contains(requestId)) {
            throw new IllegalArgumentException("Unexpected requestId=" + requestId);
        }
        this.locationId = locationId;
        this.requestId = requestId;
        this.providerId = providerId;
    }

    public final String getLocationId() {
        return this.locationId;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    /**
     * Sets the request id ("current", "forecast" or "nowcasting").
     */
    public final void setType(String requestId) {
        if (!REQUEST_IDS.contains(requestId)) {
            throw new IllegalArgumentException("Unexpected requestId=" + requestId);
        }
        this.requestId = requestId;
    }

    public final void setMode(String mode) {
        this.mode = mode;
    }

    public final String getProviderId() {
        return this.providerId;
    }

    public final void setProviderId(String value) {
        this.providerId = value;
    }

    public final void setStationId(String value) {
        this.stationId = value;
    }

    public final boolean isManual() {
        return this.manual;
    }

    public final void setManual(boolean value) {
        this.manual = value;
    }

    @Override
    public String toString() {
        return "location=" + this.locationId + ", request=" + this.requestId + ", provider=" + this.providerId
                + (this.stationId != null ? ", station=" + this.stationId : "");
    }
}
