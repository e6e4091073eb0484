package rs.lib.mp.map

import android.graphics.Bitmap
import rs.lib.mp.geo.LatLng

/**
 * What a new marker shows, a bitmap or a drawable resource, where, and with what opacity.
 */
class MarkerOptions private constructor(
    val bitmap: Bitmap?,
    val resourceId: Int,
    val position: LatLng,
    val alpha: Float
) {
    constructor(bitmap: Bitmap, position: LatLng, alpha: Float) : this(bitmap, 0, position, alpha)

    constructor(resourceId: Int, position: LatLng, alpha: Float) : this(null, resourceId, position, alpha)
}
