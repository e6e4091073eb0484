/*
 * Rewrites stored landscape references by replacing every "/YoWindow/" segment with
 * "/YoWindowWeather/" in three places: each location's local landscape id, the wallpaper's
 * selected landscape id, and the landscape of the location manager's geo location info. All the
 * work runs synchronously inside doStart. It then notifies the location collection, flushes the
 * location manager and calls finish(). Finishing leads to doFinish, which records the
 * "unlimited_landscape_references_migrated" preference.
 */
package yo.host.migration;

import java.util.Map;

import lib.android.AndroidLog;
import lib.android.util.PathUtils;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.host.Host;
import yo.host.prefs.HostPrefs;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.wallpaper.settings.WallpaperSettings;

public class UnlimitedLandscapeReferencesRenameTask extends Task2 {
    /**
     * Plain substring replacement of every occurrence, so "/a/YoWindow/b" becomes
     * "/a/YoWindowWeather/b". A reference without the segment comes back equal, which each caller
     * detects with isSamePath so it can skip the write.
     */
    private String migrateReference(String source) {
         return source.replace("/YoWindow/", "/YoWindowWeather/");
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // Reached only through the finish() call at the end of doStart, after every rewrite and
        // the flush.
        HostPrefs.putBoolean("unlimited_landscape_references_migrated", true);
    }

    @Override
    protected void doStart() {
        AndroidLog.info("UnlimitedLandscapeReferencesRenameTask.doStart()");

        // locations
        Map<String, LocationInfo> infos = LocationInfoCollection.getInfos();
        for (Map.Entry<String, LocationInfo> entry : infos.entrySet()) {
            LocationInfo info = entry.getValue();
            String ref = info.getLandscapeId();
            // Only local landscape ids are rewritten here; null ids and non-local ones are left
            // untouched.
            if (ref == null || !LandscapeInfo.isLocal(ref)) {
                continue;
            }
            String migrated = migrateReference(ref);
            if (PathUtils.isSamePath(ref, migrated))
                continue;
            AndroidLog.info("Migration, location, id=" + info.getId() + ", " + ref + " replaced with " + migrated);
            info.setLandscape(migrated);
            // Each changed location is applied on its own, right after its landscape is set;
            // unchanged locations are neither applied nor logged.
            info.apply();
        }
    
        // wallpaper
        String wallpaper = WallpaperSettings.getSelectedLandscapeId();
        if (wallpaper != null) {
            String migrated = migrateReference(wallpaper);
            if (!PathUtils.isSamePath(wallpaper, migrated)) {
                AndroidLog.info("Migration, wallpaper, " + wallpaper + " replaced with " + migrated);
                WallpaperSettings.setSelectedLandscapeId(migrated);
            }
        }

        // geo location info
        LocationManager locationIo = Host.getInstance().getModel().getLocationManager();
        GeoLocationInfo geoInfo = locationIo.getGeoLocationInfo();
        if (geoInfo != null) {
            String landscapeId = geoInfo.getLandscape();
            if (landscapeId != null) {
                String migrated = migrateReference(landscapeId);
                if (!PathUtils.isSamePath(landscapeId, migrated)) {
                    AndroidLog.info("Migration, geoLocationInfo, " + landscapeId + " replaced with " + migrated);
                    geoInfo.setLandscape(migrated);
                    // The geo info announces its own change, separately from the collection-wide
                    // dispatch below.
                    geoInfo.dispatchChanges();
                }
            }
        }
        // These run once after all three passes, even when nothing was rewritten, so listeners are
        // notified and the manager is flushed in every case.
        LocationInfoCollection.dispatchChange();
        locationIo.flush();
        finish();
    }
}
