package lib.android.ui.util

import android.content.Intent

/** Intents for picking content. */
object IntentUtil {
    /** Lets the user pick one openable document of any type. */
    @JvmStatic
    fun createOpenIntent(): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        return intent
    }
}
