package base.android.app.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Sets one-shot wall-clock alarms.
 */
public final class AlarmScheduler {
	private AlarmScheduler() {
	}

	/**
	 * Fires pendingIntent at timeMillis (wall-clock, UTC), replacing an earlier alarm with the same
	 * intent. The alarm may be delayed while the device idles.
	 */
	public static void schedule(Context context, long timeMillis, PendingIntent pendingIntent) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.set(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
	}
}
