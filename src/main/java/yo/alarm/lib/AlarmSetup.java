package yo.alarm.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Names the activity a ringing alarm opens and builds the intent that opens it.
 */
public final class AlarmSetup {
    public static final String ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED";
    public static final String EXTRA_ALARM_ID = "alarm_id";

    private static Class<? extends Activity> activityClass;

    private AlarmSetup() {
    }

    public static void registerActivity(Class<? extends Activity> cls) {
        activityClass = cls;
    }

    public static Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    /**
     * Returns null while no activity is registered.
     */
    public static Intent createAlarmIntent(Context context, long alarmId) {
        if (activityClass == null) {
            return null;
        }
        Intent intent = new Intent(context, activityClass);
        intent.setAction(ACTION_ALARM_TRIGGERED);
        intent.putExtra(EXTRA_ALARM_ID, alarmId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
