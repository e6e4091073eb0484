/*
 * Android service that disposes the host's widget controller each time it is started; it refuses
 * binding.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import rs.lib.mp.Logger;

import yo.host.Host;

public class WidgetUpdateService
	extends Service
{
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Logger.log("WidgetUpdateService.onDestroy()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.log("WidgetUpdateService.onStartCommand(), startId=" + startId);
		Host.getInstance().getWidgetController().dispose();
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
}
