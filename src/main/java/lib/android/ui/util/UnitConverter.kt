package lib.android.ui.util

import android.content.Context
import android.util.TypedValue

/** dp to pixel conversion with the context's display metrics. */
object UnitConverter {
    @JvmStatic
    fun dpToPxF(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /** Rounded to the nearest pixel. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = Math.round(dpToPxF(context, dp.toFloat()))
}
