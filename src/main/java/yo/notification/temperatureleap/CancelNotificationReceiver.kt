/*
 * A broadcast receiver that cancels notification 33 through the system notification manager,
 * whatever the intent holds.
 */
package yo.notification.temperatureleap

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import rs.lib.mp.Logger

/**
 * Removes the temperature-leap notification (id 33) when its display day is over.
 */
class CancelNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger.debug("TemperatureLeapCancelReceiver", "onReceive")
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancelling an id that is not showing does nothing.
        manager.cancel(33)
    }
}
