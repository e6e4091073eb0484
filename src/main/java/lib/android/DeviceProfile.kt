package lib.android

/**
 * Device class as the UI sees it; [setTv] switches the whole app to TV mode (see [Platform]).
 */
object DeviceProfile {
    @JvmField
    var isTv = Platform.isTv

    @JvmField
    var isTablet = Platform.isTablet

    @JvmField
    var isPhone = Platform.isPhone

    @JvmField
    var isLarge = Platform.isLargeScreen

    /** Opaque UI backgrounds: TVs and large screens. */
    @JvmField
    var isSolidUi = Platform.isTv || Platform.isLargeScreen

    @JvmStatic
    fun setTv(value: Boolean) {
        Platform.setTv(value)
        isTv = Platform.isTv
        isTablet = Platform.isTablet
        isPhone = Platform.isPhone
        isSolidUi = isTv || isLarge
    }
}
