/*
 * Rewrites the landscape ids that match a predicate in three places: each stored location info,
 * the wallpaper's selected landscape and the geolocation info. Each matching id goes through the
 * replace function, is logged and is written back. Change notifications go out afterwards, and
 * then the location manager commits.
 */
package yo.host.migration;

import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import rs.lib.mp.Logger;

import rs.lib.mp.strings.ThreadAssert;

import yo.host.Host;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.wallpaper.settings.WallpaperSettings;

public final class LandscapeIdReplacer {
    public final void replaceLandscapeIds(Function1<? super String, Boolean> condition, Function1<? super String, String> replace) {
        // Must run on the main thread; the assertion fails otherwise.
        ThreadAssert.assertMainThread();
        Map<String, LocationInfo> infos = LocationInfoCollection.getInfos();

        Iterator it = infos.entrySet().iterator();
        while (it.hasNext()) {
            LocationInfo info = (LocationInfo) ((Map.Entry) it.next()).getValue();
            String landscapeId = info.getLandscapeId();
            if (landscapeId != null && condition.invoke(landscapeId).booleanValue()) {
                String newLandscapeId = replace.invoke(landscapeId);
                String tmp = "LandscapeIdReplacer";
                Logger.infof(tmp, "replace: location landscapeId %s with %s", landscapeId, newLandscapeId);
                info.setLandscape(newLandscapeId);
                // Each changed info is applied on its own, right after its id changes.
                info.apply();
            }
        }

        String uri = WallpaperSettings.getSelectedLandscapeId();
        if (uri != null && condition.invoke(uri).booleanValue()) {
            String tmpLandscapeId = replace.invoke(uri);
            String tmp = "LandscapeIdReplacer";
            Logger.infof(tmp, "replace: wallpaper landscapeId %s with %s", uri, tmpLandscapeId);
            WallpaperSettings.setSelectedLandscapeId(tmpLandscapeId);
        }

        LocationManager locationInfo = Host.getInstance().getModel().getLocationManager();
        GeoLocationInfo geoLocationInfo = locationInfo.getGeoInfo();
        String landscape = geoLocationInfo.getLandscape();
        if (landscape != null && condition.invoke(landscape).booleanValue()) {
            String newLandscape = replace.invoke(landscape);
            String tmpTag = "LandscapeIdReplacer";
            Logger.infof(tmpTag, "replace: geolocation landscapeId %s with %s", landscape, newLandscape);
            geoLocationInfo.setLandscape(newLandscape);
            geoLocationInfo.dispatchChanges();
        }
        // These two run even when nothing matched.
        LocationInfoCollection.dispatchChange();
        locationInfo.commit();
    }
}
