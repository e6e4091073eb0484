/*
 * Drives a weather settings session for one location. setLocationId, which start reaches through
 * refreshLocation, resolves the selected id into the edited LocationInfo and the forecast
 * LocationInfo. It must run before createBundle, which throws without a resolved id. The select
 * and reset methods change the provider ids and the station on that edited info, and only some of
 * them save. applyChanges, which finish calls, applies the info, saves the LocationManager and
 * notifies it. Sun elevation checks share one lazily built SolarCalculator whose time each check
 * overwrites.
 */
package yo.host.ui.weather.settings;

import android.os.Bundle;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.weather.WeatherManager;
import lib.android.util.PathUtils;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.geo.LatLng;
import rs.lib.mp.solar.SolarCalculator;
import rs.lib.mp.time.Clock;
import yo.host.Host;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.Station;

public final class WeatherSettingsController {
    public static final Companion Companion = new Companion(null);
    private LocationInfo fallbackLocation;
    /**
     * Replaced only when findInfoId returns an id, so while it is null the previously resolved
     * info stays in place.
     */
    private LocationInfo location;
    private final Lazy<SolarCalculator> lazySolarCalculator;
    /**
     * Holds the resolved info id, and stays null until setLocationId finds one. createBundle
     * throws while it is null.
     */
    private String locationId;
    private final LocationManager locations;
    /**
     * The raw id passed to setLocationId, which may be "#home". getCoordinates tests it against
     * the "#home" path.
     */
    private String selectedLocationId;

    public WeatherSettingsController() {
        this.locations = Host.getInstance().getModel().getLocationManager();
        // The solar calculator is built on the first call to getSolarCalculator, then reused for every later
        // check.
        this.lazySolarCalculator = LazyKt.lazy(CacheInitializer.INSTANCE);
    }

    private final SolarCalculator getSolarCalculator() {
        return this.lazySolarCalculator.getValue();
    }

    public final void applyChanges() {
        // The location info is applied first, then the manager saves and notifies. With no
        // location, only the save and the notification happen.
        LocationInfo locationInfo = this.location;
        if (locationInfo != null) {
            locationInfo.apply();
        }
        this.locations.save();
        this.locations.notifyChanged();
    }

    public final Bundle createBundle() {
        // The bundle holds coordinates for the station list screen. The location id and night flag
        // are added only when a LocationInfo is present.
        if (this.locationId != null) {
            Bundle bundle = new Bundle();
            LatLng coordinates = getCoordinates();
            bundle.putDouble(StationListController.EXTRA_LATITUDE_ID, coordinates.getLatitude());
            bundle.putDouble(StationListController.EXTRA_LONGITUDE_ID, coordinates.getLongitude());
            LocationInfo locationInfo = this.location;
            if (locationInfo != null) {
                bundle.putString(StationListController.EXTRA_LOCATION_ID, locationInfo.getId());
                long timeMillis = Clock.getTimeMillis();
                // Night is judged at the current clock time for the edited location's geo point,
                // even when the coordinates above came from the home location.
                bundle.putBoolean(StationListController.EXTRA_IS_NIGHT, isNightAt(timeMillis, locationInfo));
            }
            return bundle;
        }
        throw new RuntimeException("locationId missing");
    }

    public final LocationInfo getLocation() {
        return this.location;
    }

    public final String getForecastProviderId() {
        // A null id, whether from no location or no forecast entry, falls back to WeatherManager's
        // default forecast provider. A null lookup result becomes "".
        String providerId = getLocationValue("forecast");
        String provider = WeatherManager.getProvider("forecast", providerId == null ? WeatherManager.getDefaultProvider("forecast") : providerId);
        if (provider == null) {
            provider = "";
        }
        return provider;
    }

    /**
     * Returns the location info used for the forecast.
     *
     * @return the forecast location info
     */
    public final LocationInfo getFallbackLocation() {
        return this.fallbackLocation;
    }

    public final String getLocationValue(String requestId) {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        LocationInfo locationInfo = this.location;
        if (locationInfo == null) {
            return null;
        }
        return locationInfo.getProviderId(requestId);
    }

    /**
     * If home is enabled and the home location is selected, returns home coordinates.
     * Else if {@code location} is set, returns its coordinates.
     * Zeros are returned by default.
     */
    public final LatLng getCoordinates() {
        LocationInfo locationInfo = this.location;
        double latitude = 0.0d;
        double longitude = 0.0d;
        // Home coordinates are used only when geolocation is enabled and "#home" was selected.
        // Otherwise the edited location's point is used, and (0.0, 0.0) is returned when there is
        // neither.
        if (this.locations.isGeoLocationEnabled() && PathUtils.isSamePath(this.selectedLocationId, "#home")) {
            GeoLocationInfo homeLocation = this.locations.getGeoInfo();
            latitude = homeLocation.getLatitude();
            longitude = homeLocation.getLongitude();
        } else if (locationInfo != null) {
            latitude = locationInfo.getGeoPoint().getLatitude();
            longitude = locationInfo.getGeoPoint().getLongitude();
        }
        return new LatLng(latitude, longitude);
    }

    /**
     * Starts a settings session on the current location.
     */
    public final void start() {
        refreshLocation();
    }

    /**
     * Ends the session: what was changed is saved and announced.
     */
    public final void finish() {
        applyChanges();
    }

    public final void refreshLocation() {
        setLocationId(this.locations.getCurrentId());
    }

    /**
     * Selects the location and resolves its info and the forecast location info.
     *
     * @param locationId the location id
     */
    public final void setLocationId(String locationId) {
        Intrinsics.checkNotNullParameter(locationId, "locationId");
        this.selectedLocationId = locationId;
        // selectedLocationId and locationId are updated before the forecast lookup below, so they
        // keep the new values even if that lookup throws.
        String findInfoId = this.locations.findInfoId(locationId);
        String forecastInfoId = null;
        if (findInfoId != null) {
            this.location = LocationInfoCollection.requireInfo(findInfoId);
        }
        this.locationId = findInfoId;
        String findForecastInfoId = this.locations.findForecastInfoId(locationId);
        if (findForecastInfoId != null) {
            forecastInfoId = findForecastInfoId;
        } else {
            // A location with no forecast info id fails here, and fallbackLocation then keeps its
            // previous value.
            throw new IllegalStateException("Required value was null.");
        }
        this.fallbackLocation = LocationInfoCollection.requireInfo(forecastInfoId);
    }

    public final boolean isNightAt(long now, LocationInfo locationInfo) {
        Intrinsics.checkNotNullParameter(locationInfo, "locationInfo");
        // getPosition takes only a geo point, so the time has to be set on the calculator first.
        this.getSolarCalculator().setTime(now);
        // Returns true when the sun is below the horizon at the given time
        // and place. It also moves the shared calculator's time.
        return this.getSolarCalculator().getPosition(locationInfo.getGeoPoint()).elevation < 0.0;
    }

    /**
     * forgetStation clears the station stored on the location. Save and notify run whenever
     * applyChanges is true, even with no location.
     */
    public final void selectCurrentProvider(String providerId, boolean forgetStation, boolean applyChanges) {
        Logger.logDebug("WeatherSettingsUtil", "onCurrentProviderSelected: " + providerId + ", apply=" + applyChanges);
        LocationInfo locationInfo = this.location;
        if (locationInfo != null) {
            locationInfo.setProvider("current", providerId);
            if (forgetStation) {
                locationInfo.setStation((Station) null);
            }
            if (applyChanges) {
                locationInfo.apply();
            }
        }
        if (applyChanges) {
            this.locations.save();
            this.locations.notifyChanged();
        }
    }

    public final void selectForecastProvider(String providerId, boolean applyChanges) {
        Logger.logDebug("WeatherSettingsUtil", "onForecastProviderSelected: " + providerId + ", apply=" + applyChanges);
        // An empty id is reported to the crash reporter and then stored as null, which clears the
        // forecast provider.
        if (Intrinsics.areEqual("", providerId)) {
            CrashReporter.Companion.report(new IllegalStateException("WeatherSettingsController.onForecastProviderSelected(), providerId is empty string"));
            providerId = null;
        }
        LocationInfo locationInfo = this.location;
        if (locationInfo != null) {
            locationInfo.setProvider("forecast", providerId);
            if (applyChanges) {
                locationInfo.apply();
            }
        }
        if (applyChanges) {
            this.locations.save();
            this.locations.notifyChanged();
        }
    }

    /**
     * The info is applied when asked, but nothing is saved or announced here, so applyChanges or
     * finish is still needed to persist the change.
     */
    public final void selectStation(String providerId, Station station, boolean applyChanges) {
        Logger.logDebug("WeatherSettingsUtil", "onStationSelected: providerId=" + providerId + ", st=" + station + ", apply=" + applyChanges);
        LocationInfo locationInfo = this.location;
        if (locationInfo != null) {
            locationInfo.setProvider("current", providerId);
            locationInfo.setStation(station);
            if (applyChanges) {
                locationInfo.apply();
            }
        }
    }

    /**
     * Clears the provider for the request, and for "current" it also clears the station. Nothing
     * is applied or saved here.
     */
    public final void resetProvider(String requestId) {
        Intrinsics.checkNotNullParameter(requestId, "request");
        LocationInfo locationInfo = this.location;
        if (locationInfo != null) {
            locationInfo.setProvider(requestId, null);
            if (Intrinsics.areEqual("current", requestId)) {
                locationInfo.setStation((Station) null);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
