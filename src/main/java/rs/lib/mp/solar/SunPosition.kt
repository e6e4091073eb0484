package rs.lib.mp.solar

/**
 * Horizontal position of a body: the elevation above the horizon and the azimuth from the north
 * towards the east, both in degrees.
 */
class SunPosition {
    @JvmField
    var elevation = 0.0

    @JvmField
    var azimuth = 0.0

    override fun toString(): String = "elevation=$elevation, azimuth=$azimuth"
}
