package lib.android.util

import android.content.Context

/** Display size helpers. */
object DisplayUtil {
    /** {width, height} of the display area in pixels. */
    @JvmStatic
    fun getDisplaySize(context: Context): IntArray {
        val dm = context.resources.displayMetrics
        return intArrayOf(dm.widthPixels, dm.heightPixels)
    }

    @JvmStatic
    fun getScreenSize(context: Context): IntArray = getDisplaySize(context)
}
