package yo.host.location;

import rs.lib.mp.Logger;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.geo.GeoLocation;
import rs.lib.mp.location.LocationInfo;

import yo.host.Host;
import yo.lib.mp.model.location.LocationMonitor;
import yo.lib.mp.model.location.LocationRequestTask;

/**
 * "Use current location": asks the device location monitor for a fix and hands it to the
 * location-info worker (WorkerLocationInfoDownloader), which makes the location found for it the
 * home location. A fix that arrives while a download is still pending is dropped.
 */
public final class CurrentLocationResolver {
    private static final WorkerLocationInfoDownloader downloader = new WorkerLocationInfoDownloader();

    private CurrentLocationResolver() {
    }

    /**
     * Hands each new fix of the watching monitor to the worker while geo-location is on, so the
     * home location follows the device.
     */
    public static void follow(LocationMonitor monitor) {
        monitor.onLocationChange.add(new LibEventListener<LocationInfo>() {
            @Override
            public void onEvent(LocationInfo info) {
                if (info == null || !Host.getInstance().getModel().getLocationManager().isGeoLocationEnabled() || downloader.isAvailable()) {
                    return;
                }
                downloader.attach(new GeoLocation(info.androidLocation), true);
            }
        });
    }

    public static LocationRequestTask resolve() {
        LocationMonitor monitor = Host.getInstance().getModel().getLocationManager().getMonitor();
        final LocationRequestTask task = new LocationRequestTask(monitor);
        task.timeoutMs = 30000L;
        task.onFinishSignal.add(new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent e) {
                if (!task.isSuccess() || task.location == null) {
                    Logger.log("CurrentLocationResolver, no fix, error=" + task.getError());
                    return;
                }
                if (downloader.isAvailable()) {
                    return;
                }
                downloader.attach(new GeoLocation(task.location.androidLocation), true);
            }
        });
        task.start();
        return task;
    }
}
