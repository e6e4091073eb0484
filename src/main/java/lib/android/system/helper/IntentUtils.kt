package lib.android.system.helper

import android.content.Intent

/** Intent helpers. */
object IntentUtils {
    /** Copies action, data with type, categories and extras of [from] into [to] (flags stay). */
    @JvmStatic
    fun copy(from: Intent?, to: Intent) {
        if (from == null) return
        from.action?.let { to.action = it }
        if (from.data != null || from.type != null) to.setDataAndType(from.data, from.type)
        from.categories?.forEach { to.addCategory(it) }
        from.extras?.let { to.putExtras(it) }
    }
}
