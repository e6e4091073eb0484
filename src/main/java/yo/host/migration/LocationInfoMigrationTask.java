/*
 * Moves the current and forecast weather provider ids from the geolocation info into
 * WeatherManager storage and clears each one from the info once it is saved. The task finishes
 * synchronously.
 */
package yo.host.migration;

import app.weather.WeatherManager;

import rs.lib.mp.task.Task2;

import yo.host.Host;
import yo.lib.mp.model.location.geo.GeoLocationInfo;

public class LocationInfoMigrationTask extends Task2 {
    @Override
    protected void doStart() {
        GeoLocationInfo info = Host.getInstance().getModel().getLocationManager().getGeoInfo();
        String currentProviderId = info.getProviderId("current");
        if (currentProviderId != null) {
            WeatherManager.saveProviderId("current", currentProviderId);
            // Clearing after saving stops the id from being copied again on a later run.
            info.setProviderId("current", null);
        }
        String forecastProviderId = info.getProviderId("forecast");
        if (forecastProviderId != null) {
            WeatherManager.saveProviderId("forecast", forecastProviderId);
            info.setProviderId("forecast", null);
        }
        finish();
    }
}
