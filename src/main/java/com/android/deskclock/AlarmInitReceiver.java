/*
 * Recomputes the next alarm on each broadcast while goAsync holds the broadcast open; a static
 * AlarmCallback, when set, decides when that work runs.
 */
package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.mp.Callback;
import yo.alarm.lib.AlarmCallback;
import yo.alarm.lib.AlarmLog;
import yo.alarm.lib.AlarmStateManager;

/**
 * Reschedules the next alarm after boot, an app update or a clock/time-zone change.
 */
public class AlarmInitReceiver extends BroadcastReceiver {
    /**
     * If set, it gets the work; the broadcast is finished only when it runs that work.
     */
    public static AlarmCallback callback;

    public static void initAlarms(Context context) {
        AlarmStateManager.updateNextAlarm(context.getApplicationContext());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmLog.debug("AlarmInitReceiver: %s", intent.getAction());
        final Context appContext = context.getApplicationContext();
        // Holds the broadcast open past onReceive until finish() in the runnable below.
        final PendingResult result = goAsync();
        Callback run = () -> {
            initAlarms(appContext);
            result.finish();
        };
        if (callback != null) {
            callback.onAlarm(run);
        } else {
            run.run();
        }
    }
}
