/*
 * Runnable that CheckAlarmReceiver queues through Host.requestLoad, handing the alarm to the rain
 * controller.
 */
package yo.notification.rain;

import rs.lib.mp.RsRunnable;

import yo.host.Host;

public final class CheckTask implements RsRunnable {
    CheckTask(){

    }

    @Override
    public void run() {

        Host.geti().getRainNotificationController().onAutomaticCheckAlarm();	
    }
}
