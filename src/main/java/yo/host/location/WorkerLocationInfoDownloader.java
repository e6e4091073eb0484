/*
 * Hands a location to a background worker that downloads information about it, and keeps that
 * location as the display object while the download is scheduled.
 */
package yo.host.location;

import rs.lib.mp.geo.GeoLocation;

import yo.host.work.DownloadGeoLocationInfoWorker;
import yo.lib.mp.model.location.GeoLocationSource;

public final class WorkerLocationInfoDownloader extends GeoLocationSource {
    private GeoLocation location;

    @Override
    public void start() {
        // Starting cancels any scheduled download.
        DownloadGeoLocationInfoWorker.Companion.cancel();
    }

    @Override
    public void attach(GeoLocation location, boolean needDetails) {
        // Throws while a download is already scheduled for an attached location, so a second
        // attach is refused while one is pending.
        if (!!isAvailable()) {
            throw new IllegalStateException("WorkerLocationInfoDownloader is pending");
        }
        this.location = location;
        DownloadGeoLocationInfoWorker.Companion.schedule(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), "wlid");
    }

    @Override
    public GeoLocation getDisplayObject() {
        return this.location;
    }

    @Override
    public boolean isAvailable() {
        // True only while the worker is scheduled and a location has been attached.
        return DownloadGeoLocationInfoWorker.Companion.isScheduled() && this.location != null;
    }
}
