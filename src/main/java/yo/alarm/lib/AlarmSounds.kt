package yo.alarm.lib

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri

/**
 * Alarm sound uris: [silentUri] means no sound, the provider's "ringtones" uri is the app's own
 * sound; anything else is a system tone uri.
 */
class AlarmSounds {
    companion object {
        val silentUri: Uri = Uri.EMPTY

        @JvmStatic
        val defaultUri: Uri
            get() = Uri.parse("content://" + AlarmConfig.Provider.getAuthority() + "/ringtones")

        /**
         * The uri to play for a stored ringtone, or null for silence. The app's own sound plays
         * as the system's default alarm tone.
         */
        @JvmStatic
        fun resolve(context: Context, uri: Uri?): Uri? {
            if (uri == null || uri == silentUri || uri.toString().isEmpty()) {
                return null
            }
            if (uri == defaultUri) {
                return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            }
            return uri
        }
    }
}
