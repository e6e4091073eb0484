package yo.notification.temperatureleap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import rs.lib.mp.Logger
import yo.host.Host

/**
 * The daily leap-check alarm: once the host has loaded, the controller queues the check work.
 */
class CheckAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger.debug("TemperatureLeapCheckAlarmReceiver", "onReceive")
        Host.geti().startLoad { Host.geti().temperatureLeap.onAlarm() }
    }
}
