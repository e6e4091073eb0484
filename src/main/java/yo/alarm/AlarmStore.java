/*
 * Static write helpers over the alarm content provider. Each insert, update or delete goes through
 * the app context's ContentResolver on the Alarms table and is then followed by
 * AlarmStateManager.updateNextAlarm, so the schedule always follows the stored rows.
 */
package yo.alarm;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import lib.android.AndroidApp;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.AlarmContract;

/**
 * Writes alarms to the alarm provider; every change reschedules the next alarm.
 */
public final class AlarmStore {

    private AlarmStore() {
    }

    private static Context getContext() {
        return AndroidApp.getInstance().getContext();
    }

    public static Uri insert(ContentValues values) {
        Context context = getContext();
        // The returned uri names the new row; ContentResolver.insert may return null, and the next
        // alarm is recomputed either way.
        Uri uri = context.getContentResolver().insert(AlarmContract.Alarms.CONTENT_URI, values);
        AlarmStateManager.updateNextAlarm(context);
        return uri;
    }

    public static void update(long id, ContentValues values) {
        Context context = getContext();
        // The row is addressed as the table uri plus id; values may hold only the changed columns,
        // as the list screen's calls do.
        context.getContentResolver().update(ContentUris.withAppendedId(AlarmContract.Alarms.CONTENT_URI, id), values, null, null);
        AlarmStateManager.updateNextAlarm(context);
    }

    public static void delete(long id) {
        Context context = getContext();
        context.getContentResolver().delete(ContentUris.withAppendedId(AlarmContract.Alarms.CONTENT_URI, id), null, null);
        AlarmStateManager.updateNextAlarm(context);
    }
}
