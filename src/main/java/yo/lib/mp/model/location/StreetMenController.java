package yo.lib.mp.model.location;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.solar.GeoPoint;
import yo.lib.mp.model.location.geo.GeoLocationInfo;

/**
 * The location selection as the activity helpers use it (intents, back stack, app indexing,
 * reports): a thin face of the host's {@link LocationManager}; {@link #onLocationChange} is the
 * manager's change signal.
 */
public final class StreetMenController {
    public final LocationManager locationManager;
    public final EventFlow<LibEvent> onLocationChange;

    public StreetMenController(LocationManager locationManager) {
        this.locationManager = locationManager;
        this.onLocationChange = locationManager.onChange;
    }

    public String getSelectedLocationId() {
        return locationManager.getSelectedLocationId();
    }

    public String resolveLocationId(String id) {
        return locationManager.resolveLocationId(id);
    }

    public String getHomeLocationId() {
        return locationManager.getHomeLocationId();
    }

    /** The provider the location uses for the request ("current", "forecast"), or null. */
    public String getProviderFor(String locationId, String requestId) {
        return locationManager.getProviderId(locationId, requestId);
    }

    public void switchLocation(String locationId, boolean isHome) {
        locationManager.select(locationId, isHome);
    }

    public void commit() {
        locationManager.apply();
    }

    /** The device location (the last geo-location fix) is known. */
    public boolean hasCoordinates() {
        GeoLocationInfo geo = locationManager.getGeoInfo();
        return !Double.isNaN(geo.getLatitude()) && !Double.isNaN(geo.getLongitude());
    }

    /** The point of the last geo-location fix (see hasCoordinates). */
    public GeoPoint getMarkedLocation() {
        GeoLocationInfo geo = locationManager.getGeoInfo();
        return new GeoPoint((float) geo.getLatitude(), (float) geo.getLongitude(), (float) geo.getAltitude());
    }

}
