package base.android.app.system;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Notification channel setup.
 */
public final class NotificationHelper {
	private NotificationHelper() {
	}

	/**
	 * Creates the channel (or renames an existing one) with default importance; does nothing
	 * before Android O, which has no channels.
	 */
	public static void createChannel(Context context, String channelId, String name) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT));
	}
}
