package lib.android

/** TV and tablet flags, from [Platform]. */
object DeviceConfig {
    @JvmField
    val isTv = Platform.isTv

    @JvmField
    val isTablet = Platform.isTablet
}
