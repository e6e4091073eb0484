package lib.android

/** Tablet flag, from [Platform]. */
object DeviceType {
    @JvmStatic
    val isTablet: Boolean
        get() = Platform.isTablet
}
