package rs.lib.mp.http

/**
 * App-wide network policy: while internet access is locked no download starts.
 */
object HttpPolicy {
    @JvmStatic
    @Volatile
    var isInternetAccessLocked = false
        private set

    @JvmStatic
    fun setInternetAccessLocked(locked: Boolean) {
        isInternetAccessLocked = locked
    }
}
