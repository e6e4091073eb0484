/*
 * Reads and updates the notified flag on the landscapes listed in a location's server info. Both
 * functions first assert they are on the expected thread. Both treat a null location id, or a
 * location with no landscapes, as nothing to do. A landscape with no entry in
 * LandscapeInfoCollection is skipped; one with a null short id throws. Calling
 * markAllLandscapesNotified after findLandscapesToNotifyAbout makes the next find return an empty
 * array.
 */
package yo.lib.model

import app.landscape.region.LandscapeUrls
import rs.lib.mp.getPlatformFactoryAlt
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfo3
import yo.lib.mp.model.location.LocationInfoCollection

object LocationLandscapeUtil {
    /**
     * Returns ids of the location's landscapes whose info is not marked as notified yet.
     */
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        getPlatformFactoryAlt().assertThread()
        locationId ?: return emptyArray()
        val info = LocationInfoCollection.requireInfo(locationId)
        val manifest: LocationInfo3 = info.serverInfo
        val landscapeManifests = manifest.getLandscapes()
        if (landscapeManifests?.isNotEmpty() != true) {
            return emptyArray()
        }
        // Despite its name, this list collects ids whose info is not yet notified.
        val notifiedLandscapes = ArrayList<String>()
        for (landscapeManifest in landscapeManifests) {
            val id = landscapeManifest.shortId ?: throw IllegalStateException("Required value was null.")
            val landscapeInfo: LandscapeInfo =
                LandscapeInfoCollection.get(LandscapeUrls.getLandscapeWebUrl(id)) ?: continue
            if (landscapeInfo.isNotified) {
                continue
            }
            notifiedLandscapes.add(id)
        }
        return notifiedLandscapes.toTypedArray()
    }

    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        getPlatformFactoryAlt().assertThread()
        locationId ?: return
        val info = LocationInfoCollection.requireInfo(locationId)
        val manifest: LocationInfo3 = info.serverInfo
        val landscapeManifests = manifest.getLandscapes()
        if (landscapeManifests?.isNotEmpty() != true) {
            return
        }

        for (landscapeManifest in landscapeManifests) {
            val id = landscapeManifest.shortId ?: throw IllegalStateException("Required value was null.")
            val landscapeInfo: LandscapeInfo =
                LandscapeInfoCollection.get(LandscapeUrls.getLandscapeWebUrl(id)) ?: continue
            if (landscapeInfo.isNotified) {
                continue
            }
            // Each changed info is applied on its own, and the whole collection is applied once
            // after the loop, even if no flag changed.
            landscapeInfo.isNotified = true
            landscapeInfo.apply()
        }

        LandscapeInfoCollection.apply()
    }
}
