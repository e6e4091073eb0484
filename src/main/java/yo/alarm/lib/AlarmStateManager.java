package yo.alarm.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import androidx.core.content.ContextCompat;

import yo.alarm.lib.provider.AlarmContract;

/**
 * Schedules the next enabled alarm with AlarmManager.setAlarmClock and receives its broadcast,
 * which starts AlarmService for that alarm.
 */
public class AlarmStateManager extends BroadcastReceiver {
    public static final String ACTION_FIRE = "yo.alarm.lib.ACTION_FIRE";

    public static AlarmCallback callback;
    public static boolean debugEnabled;
    public static EventLogger eventLogger;

    /**
     * Receives alarm events for analytics.
     */
    public interface EventLogger {
        void log(String category, String action, String label);
    }

    public static void logEvent(String action, String label) {
        EventLogger logger = eventLogger;
        if (logger != null) {
            logger.log("alarm", action, label);
        }
    }

    public static List<Alarm> getAlarms(Context context, String selection) {
        List<Alarm> alarms = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(AlarmContract.Alarms.CONTENT_URI, null, selection, null, null);
        if (cursor == null) {
            return alarms;
        }
        try {
            while (cursor.moveToNext()) {
                alarms.add(Alarm.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return alarms;
    }

    public static Alarm getAlarm(Context context, long id) {
        List<Alarm> alarms = getAlarms(context, AlarmContract.Alarms._ID + "=" + id);
        return alarms.isEmpty() ? null : alarms.get(0);
    }

    private static PendingIntent createFireIntent(Context context, long alarmId) {
        Intent intent = new Intent(context, AlarmStateManager.class);
        intent.setAction(ACTION_FIRE);
        intent.putExtra(AlarmSetup.EXTRA_ALARM_ID, alarmId);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Picks the enabled alarm that rings first and schedules it; with none enabled the scheduled
     * alarm is cancelled. Returns the alarm scheduled, or null.
     */
    public static Alarm updateNextAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar now = Calendar.getInstance();
        Alarm nextAlarm = null;
        Calendar nextTime = null;
        for (Alarm alarm : getAlarms(context, AlarmContract.Alarms.ENABLED + "=1")) {
            Calendar time = alarm.getNextAlarmTime(now);
            if (nextTime == null || time.before(nextTime)) {
                nextTime = time;
                nextAlarm = alarm;
            }
        }
        if (nextAlarm == null) {
            am.cancel(createFireIntent(context, -1));
            AlarmLog.debug("updateNextAlarm: none");
            return null;
        }
        PendingIntent operation = createFireIntent(context, nextAlarm.id);
        Intent show = AlarmSetup.createAlarmIntent(context, nextAlarm.id);
        PendingIntent showIntent = show == null ? operation : PendingIntent.getActivity(context, 0, show, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(nextTime.getTimeInMillis(), showIntent), operation);
        AlarmLog.debug("updateNextAlarm: id=%d at %tc", nextAlarm.id, nextTime);
        return nextAlarm;
    }

    /**
     * One-shot alarms are turned off (or deleted when marked so) once they ring.
     */
    public static void onAlarmFired(Context context, Alarm alarm) {
        if (alarm.deleteAfterUse) {
            context.getContentResolver().delete(android.content.ContentUris.withAppendedId(AlarmContract.Alarms.CONTENT_URI, alarm.id), null, null);
        } else if (!alarm.isRepeating()) {
            ContentValues values = new ContentValues();
            values.put(AlarmContract.Alarms.ENABLED, false);
            context.getContentResolver().update(android.content.ContentUris.withAppendedId(AlarmContract.Alarms.CONTENT_URI, alarm.id), values, null, null);
        }
        updateNextAlarm(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_FIRE.equals(intent.getAction())) {
            return;
        }
        long id = intent.getLongExtra(AlarmSetup.EXTRA_ALARM_ID, -1);
        AlarmLog.debug("onReceive: fire id=%d", id);
        Intent service = new Intent(context, AlarmService.class);
        service.setAction(AlarmService.ACTION_START);
        service.putExtra(AlarmSetup.EXTRA_ALARM_ID, id);
        ContextCompat.startForegroundService(context, service);
    }
}
