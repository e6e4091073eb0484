package app.landscape.region.context

/**
 * Optional features a landscape context offers, as flag bits (4 = advanced effects). All are on
 * unless a host clears some.
 */
class LandscapeFeatures {
    @JvmField
    var flags: Int = -1

    fun has(feature: Int): Boolean = (flags and feature) == feature
}
