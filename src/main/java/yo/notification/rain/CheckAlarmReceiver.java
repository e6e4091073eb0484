package yo.notification.rain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.mp.Logger;

import yo.host.Host;

/**
 * Runs the automatic rain check when the alarm fires.
 */
public final class CheckAlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug("RainCheckAlarmReceiver", "onReceiver");
		// The check itself runs later through the host's load queue, not inside this receiver.
		Host.geti().requestLoad(new CheckTask());

	}
}
