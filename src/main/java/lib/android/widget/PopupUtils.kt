/*
 * Passes the elevation value straight to the popup window's setElevation, with no conversion.
 */
package lib.android.widget

import android.widget.PopupWindow

/** PopupWindow helpers. */
object PopupUtils {
    @JvmStatic
    fun setElevation(popup: PopupWindow, elevation: Float) {
        popup.elevation = elevation
    }
}
