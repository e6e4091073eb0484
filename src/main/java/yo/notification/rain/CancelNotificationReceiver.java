/*
 * Dismisses this app's notification with id 32 when a broadcast arrives, writing a debug log line
 * first.
 */
package yo.notification.rain;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.mp.Logger;

public class CancelNotificationReceiver extends BroadcastReceiver {
    public CancelNotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("CancelNotificationReceiver", "onReceive");
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids are per app, so this only removes a notification that this app posted
        // under id 32.
        notificationManager.cancel(32);
    }
}
