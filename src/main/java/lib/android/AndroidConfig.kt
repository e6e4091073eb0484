package lib.android

/** App configuration switches. */
object AndroidConfig {
    /** The Locations item is shown in the overflow menu in landscape orientation. */
    @JvmField
    var locationsEnabled = true
}
