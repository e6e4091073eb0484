package lib.android

/** Debug switches of the location search screen; off in release builds. */
object DebugFlags {
    @JvmField
    var closeInLandscape = false

    @JvmField
    var closeAlways = false
}
