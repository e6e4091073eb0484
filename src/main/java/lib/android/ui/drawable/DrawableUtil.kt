/*
 * Loads a drawable resource and returns a tinted copy, or null when the resource yields none.
 */
package lib.android.ui.drawable

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** Drawable helpers. */
object DrawableUtil {
    /** A mutated copy of drawable [resId] tinted with [color]. */
    @JvmStatic
    fun createTintedDrawable(context: Context, resId: Int, color: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        // mutate gives this drawable its own state, so the tint does not reach other drawables
        // from the same resource.
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, color)
        return wrapped
    }
}
