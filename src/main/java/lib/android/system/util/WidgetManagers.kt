/*
 * Returns the AppWidgetManager of the given context through a static, Java-callable method.
 */
package lib.android.system.util

import android.appwidget.AppWidgetManager
import android.content.Context

/** App widget manager access. */
object WidgetManagers {
    @JvmStatic
    fun getManager(context: Context): AppWidgetManager = AppWidgetManager.getInstance(context)
}
