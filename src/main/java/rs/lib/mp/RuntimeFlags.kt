package rs.lib.mp

/**
 * Switches set while the app runs.
 */
object RuntimeFlags {
    /**
     * The UI is drawn over a transparent (wallpaper-like) background.
     */
    @JvmField
    var isTransparentUi = false
}
