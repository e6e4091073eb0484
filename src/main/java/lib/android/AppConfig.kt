package lib.android

/** App configuration switches. */
object AppConfig {
    /** The live wallpaper uses the classic (pre-GL-HUD) view. */
    @JvmField
    var useClassicView = false
}
