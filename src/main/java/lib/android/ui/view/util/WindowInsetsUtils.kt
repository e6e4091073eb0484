package lib.android.ui.view.util

import android.graphics.Rect
import android.view.WindowInsets

/** Window insets helpers. */
object WindowInsetsUtils {
    /** The system window insets as a Rect (left, top, right, bottom). */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getInsets(insets: WindowInsets): Rect =
        Rect(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)

    @JvmStatic
    @Suppress("DEPRECATION")
    fun consume(insets: WindowInsets): WindowInsets = insets.consumeSystemWindowInsets()
}
