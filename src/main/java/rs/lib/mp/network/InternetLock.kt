package rs.lib.mp.network

import rs.lib.mp.http.HttpPolicy

/**
 * Whether internet access is locked ([HttpPolicy]).
 */
object InternetLock {
    @JvmStatic
    val isActive: Boolean
        get() = HttpPolicy.isInternetAccessLocked

    @JvmStatic
    fun isLocked(): Boolean = isActive
}
