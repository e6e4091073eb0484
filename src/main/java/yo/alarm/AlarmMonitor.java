/*
 * Forwards alarm-start events from the alarm service to the main screen. The constructor
 * subscribes to the static AlarmService.onAlarmStarted flow, and each event is passed on through
 * onAlarm, after the alarm activity is opened when inBackground is set. The owner must keep
 * inBackground current and call dispose() to detach.
 */
package yo.alarm;

import android.content.Context;
import android.content.Intent;

import lib.android.AndroidApp;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEventListener;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmSetup;
import yo.alarm.lib.event.AlarmEvent;

/**
 * Passes ringing alarms to the main screen (onAlarm). While the main screen is in the background
 * the alarm activity is opened first.
 */
public class AlarmMonitor {
    public final EventFlow<AlarmEvent> onAlarm = new EventFlow<>();
    /**
     * Starts true, so an alarm that arrives before the owner reports the foreground still opens
     * the alarm activity.
     */
    public boolean inBackground = true;

    private final LibEventListener<AlarmEvent> alarmListener = new LibEventListener<AlarmEvent>() {
        @Override
        public void onEvent(AlarmEvent event) {
            onAlarmStarted(event);
        }
    };

    public AlarmMonitor() {
        AlarmService.onAlarmStarted.add(alarmListener);
    }

    private void onAlarmStarted(AlarmEvent event) {
        if (inBackground) {
            Context context = AndroidApp.getInstance().getContext();
            Intent intent = AlarmSetup.createAlarmIntent(context, event.id);
            // When no intent comes back nothing is launched, but onAlarm listeners are still told.
            if (intent != null) {
                context.startActivity(intent);
            }
        }
        onAlarm.dispatch(event);
    }

    public void dispose() {
        // The static flow holds this listener, and through it the monitor, until it is removed
        // here.
        AlarmService.onAlarmStarted.remove(alarmListener);
        onAlarm.removeAll();
    }
}
