package lib.android.util

import android.content.Context

/** Display size helpers. */
object DisplayUtils {
    /** {width, height} of the display area in pixels. */
    @JvmStatic
    fun getScreenSize(context: Context): IntArray = DisplayUtil.getDisplaySize(context)

    @JvmStatic
    fun getDisplaySize(context: Context): IntArray = DisplayUtil.getDisplaySize(context)
}
