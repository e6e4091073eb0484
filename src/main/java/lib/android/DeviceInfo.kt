package lib.android

import android.app.ActivityManager
import android.content.Context

/** Device flags for layout decisions, from [Platform] and the screen size, and RAM class. */
object DeviceInfo {
    @JvmStatic
    fun getInstance(): DeviceInfo = this

    /** The system reports a low-RAM device. */
    fun isLowRam(): Boolean {
        val context = AndroidApp.getInstance()?.context ?: return false
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.isLowRamDevice
    }

    /** Height of the navigation bar in pixels (0 when the system has none). */
    fun getNavigationBarHeight(): Int {
        val res = AndroidApp.getInstance()?.context?.resources ?: return 0
        val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id != 0) res.getDimensionPixelSize(id) else 0
    }

    @JvmField
    val isTablet = Platform.isTablet

    @JvmField
    val isTv = Platform.isTv

    @JvmField
    val isPhone = Platform.isPhone

    /** A screen whose longer side is under 640 dp. */
    @JvmStatic
    val isShortScreen: Boolean
        get() {
            val context = AndroidApp.getInstance()?.context ?: return false
            val config = context.resources.configuration
            return maxOf(config.screenWidthDp, config.screenHeightDp) < 640
        }
}
