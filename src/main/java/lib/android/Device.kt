/*
 * Each flag copies Platform's value once, when this object first initializes, and is not updated
 * by later Platform changes.
 */
package lib.android

/** Screen class flags, from [Platform]. */
object Device {
    @JvmField
    val isTablet = Platform.isTablet

    @JvmField
    val isSmallScreen = Platform.isSmallScreen

    @JvmField
    val isLargeScreen = Platform.isLargeScreen

    @JvmField
    val isDesktop = Platform.isDesktop
}
