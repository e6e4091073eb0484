package lib.android

/** Tablet flag, from [Platform]. */
object AndroidFlags {
    @JvmStatic
    val isTablet: Boolean
        get() = Platform.isTablet
}
