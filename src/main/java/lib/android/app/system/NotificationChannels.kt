/*
 * Registers one notification channel with the system notification manager on Android 8 and later,
 * from an id, a name, an optional description and an importance level.
 */
package lib.android.app.system

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** Notification channel setup (Android 8+; nothing to do before). */
object NotificationChannels {
    @JvmStatic
    fun createChannel(context: Context, id: String, name: String, description: String?, importance: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Android keeps the importance first set for an existing id, but updates its name and
        // description.
        nm.createNotificationChannel(channel)
    }
}
