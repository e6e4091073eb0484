package lib.android.ui.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import lib.android.ui.drawable.DrawableUtil

/** Icons of the landscape category actions. */
object CategoryItemsViewModel {
    /** Drawable [drawableRes] tinted with color resource [colorRes]. */
    @JvmStatic
    fun loadDrawable(context: Context, drawableRes: Int, colorRes: Int): Drawable? =
        DrawableUtil.createTintedDrawable(context, drawableRes, ContextCompat.getColor(context, colorRes))
}
