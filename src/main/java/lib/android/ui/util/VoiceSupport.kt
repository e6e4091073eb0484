package lib.android.ui.util

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent

/** Voice input availability. */
object VoiceSupport {
    /** An activity handles speech recognition on this device. */
    @JvmStatic
    fun isAvailable(context: Context?): Boolean {
        if (context == null) return false
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        return context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
    }
}
