package yo.notification.channels;

import android.app.NotificationManager;
import android.content.Context;

import lib.android.app.system.NotificationChannels;
import rs.lib.mp.locale.ErrorStrings;
import yo.alarm.lib.AlarmService;

/**
 * Creates, at process start, the notification channels of the app's services: the ringing alarm
 * and the ongoing weather notification. The other notifiers create their own channels.
 */
public final class NotificationInit {
    public static final String CHANNEL_ONGOING = "ongoing";

    private NotificationInit() {
    }

    public static void init(Context context) {
        NotificationChannels.createChannel(context, AlarmService.CHANNEL_ID, ErrorStrings.get("Alarm Clock"), null, NotificationManager.IMPORTANCE_HIGH);
        NotificationChannels.createChannel(context, CHANNEL_ONGOING, ErrorStrings.get("Current weather"), null, NotificationManager.IMPORTANCE_LOW);
    }
}
