package lib.android

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import lib.android.event.EventDispatcher
import rs.lib.mp.Flags
import rs.lib.mp.Logger
import rs.lib.mp.PlatformKt
import rs.lib.mp.platform.PlatformFactory
import rs.lib.mp.thread.ThreadController

/**
 * What kind of device the app runs on (TV, tablet, phone, desktop), read from the Android
 * configuration when [AndroidApp] is created, and the main thread controller.
 * [tvStatus] tells when the TV mode is switched with [setTv].
 */
object Platform {
    @JvmField
    var isTv = false

    @JvmField
    var tv = false

    @JvmField
    var isTablet = false

    @JvmField
    var isPhone = true

    @JvmField
    var isLargeScreen = false

    @JvmField
    var isSmallScreen = false

    @JvmField
    var isDesktop = false

    /** Key/D-pad navigation: a TV or a device without a touch screen. */
    @JvmField
    var focusSupported = false

    /** Android 10+ storage: other apps' files only through the Storage Access Framework. */
    @JvmField
    val scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** This build is the full app, not the Lite edition. */
    @JvmField
    val isLite = false

    /** This build is not the Astro edition. */
    @JvmField
    val isAstro = false

    @JvmField
    var isGradientCoverEnabled = false

    @JvmField
    var density = 1f

    @JvmField
    val tvStatus = EventDispatcher<Boolean>()

    private var context: Context? = null

    @JvmStatic
    fun init(context: Context) {
        this.context = context
        val config = context.resources.configuration
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        val tvMode = uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        isTv = tvMode
        tv = tvMode
        Flags.isTv = tvMode
        isTablet = !tvMode && config.smallestScreenWidthDp >= 600
        isPhone = !tvMode && !isTablet
        val size = config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        isLargeScreen = size >= Configuration.SCREENLAYOUT_SIZE_LARGE
        isSmallScreen = size == Configuration.SCREENLAYOUT_SIZE_SMALL
        val pm = context.packageManager
        isDesktop = pm.hasSystemFeature("android.hardware.type.pc")
        focusSupported = tvMode || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        density = context.resources.displayMetrics.density
    }

    /** Switches TV mode (a TV activity started) and tells [tvStatus] when it changed. */
    @JvmStatic
    fun setTv(value: Boolean) {
        if (isTv == value) return
        isTv = value
        tv = value
        Flags.isTv = value
        if (value) {
            isTablet = false
            isPhone = false
            focusSupported = true
        }
        tvStatus.dispatch(value)
    }

    @JvmStatic
    fun getScreenWidth(): Int = context?.resources?.displayMetrics?.widthPixels ?: 0

    @JvmStatic
    fun getScreenHeight(): Int = context?.resources?.displayMetrics?.heightPixels ?: 0

    @JvmStatic
    fun getMainThreadController(): ThreadController = ThreadController.main

    @JvmStatic
    fun getMainThread(): ThreadController = ThreadController.main

    /** The main thread controller, for `Platform.getCurrent().mainThread`. */
    @JvmField
    val mainThread: ThreadController = ThreadController.main

    @JvmStatic
    fun getPlatformFactoryAlt(): PlatformFactory = PlatformKt.getPlatformFactoryAlt()

    @JvmStatic
    fun getCurrent(): Platform = this

    @JvmStatic
    fun getTimeMillis(): Long = System.currentTimeMillis()

    @JvmStatic
    fun logWarning(text: String) = Logger.logError("Platform", text)
}
