package lib.android.debug.options

/** Debug options; off in release builds. */
object DebugOptions {
    @JvmField
    var enabled = false
}
