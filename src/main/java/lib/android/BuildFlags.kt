package lib.android

/**
 * Build switches, and the screen class flags from [Platform].
 */
object BuildFlags {
    /** Turns off all background work (workers, alarms); off in normal builds. */
    @JvmField
    var disableBackgroundWork = false

    /** A locked (demo) build. */
    @JvmField
    var isLocked = false

    @JvmField
    val isTablet = Platform.isTablet

    @JvmField
    val isLargeScreen = Platform.isLargeScreen
}
