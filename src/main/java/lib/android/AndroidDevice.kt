package lib.android

/**
 * Phone/tablet flags, set by [init] from [Platform]; [init] with true forces phone mode.
 */
object AndroidDevice {
    @JvmField
    var isTablet = false

    @JvmField
    var isPhone = false

    @JvmStatic
    fun init(forcePhone: Boolean) {
        isTablet = !forcePhone && Platform.isTablet
        isPhone = forcePhone || Platform.isPhone
    }
}
