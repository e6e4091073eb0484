/*
 * Maps one alarm row between the provider's cursor and ContentValues forms and plain fields, and
 * works out when the alarm next rings. toValues writes every column fromCursor reads except the
 * id, which is left to the provider. getNextAlarmTime takes today's hour:minutes, moves a day
 * ahead when that is not after now, and for a repeating alarm walks forward to the first day whose
 * bit is set.
 */
package yo.alarm.lib;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;

import yo.alarm.lib.provider.AlarmContract;

/**
 * One row of the alarm table.
 */
public final class Alarm {
    public long id;
    public int hour;
    public int minutes;
    /**
     * Bit 0 is Monday ... bit 6 is Sunday; 0 rings once.
     */
    public int daysOfWeek;
    public boolean enabled;
    public boolean vibrate;
    public String label = "";
    public Uri ringtone;
    public boolean deleteAfterUse;

    public static Alarm fromCursor(Cursor cursor) {
        Alarm alarm = new Alarm();
        alarm.id = cursor.getLong(cursor.getColumnIndexOrThrow(AlarmContract.Alarms._ID));
        alarm.hour = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmContract.Alarms.HOUR));
        alarm.minutes = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmContract.Alarms.MINUTES));
        alarm.daysOfWeek = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmContract.Alarms.DAYS_OF_WEEK));
        alarm.enabled = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmContract.Alarms.ENABLED)) != 0;
        alarm.vibrate = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmContract.Alarms.VIBRATE)) != 0;
        String label = cursor.getString(cursor.getColumnIndexOrThrow(AlarmContract.Alarms.LABEL));
        // A null label becomes empty, so formatting can call isEmpty() without a null check.
        alarm.label = label == null ? "" : label;
        String ringtone = cursor.getString(cursor.getColumnIndexOrThrow(AlarmContract.Alarms.RINGTONE));
        // A null column stays null; an empty string is still parsed into a Uri rather than turned
        // into null.
        alarm.ringtone = ringtone == null ? null : Uri.parse(ringtone);
        alarm.deleteAfterUse = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmContract.Alarms.DELETE_AFTER_USE)) != 0;
        return alarm;
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(AlarmContract.Alarms.HOUR, hour);
        values.put(AlarmContract.Alarms.MINUTES, minutes);
        values.put(AlarmContract.Alarms.DAYS_OF_WEEK, daysOfWeek);
        values.put(AlarmContract.Alarms.ENABLED, enabled);
        values.put(AlarmContract.Alarms.VIBRATE, vibrate);
        values.put(AlarmContract.Alarms.LABEL, label);
        values.put(AlarmContract.Alarms.RINGTONE, ringtone == null ? null : ringtone.toString());
        values.put(AlarmContract.Alarms.DELETE_AFTER_USE, deleteAfterUse);
        return values;
    }

    /**
     * Monday is bit 0, so Calendar.MONDAY (2) maps to 0 and Calendar.SUNDAY (1) to 6.
     */
    private static int dayBit(int calendarDay) {
        // Saturday (7) gives (7 + 5) % 7 = 5, and Friday (6) gives 4.
        return (calendarDay + 5) % 7;
    }

    public boolean isRepeating() {
        // Only the low seven bits count, so higher bits never make an alarm repeating.
        return (daysOfWeek & 0x7f) != 0;
    }

    /**
     * The first hour:minutes strictly after now that falls on one of the alarm's days (any day
     * for a one-shot alarm).
     */
    public Calendar getNextAlarmTime(Calendar now) {
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minutes);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Equal counts as passed: with now at 07:30:00.000 and an alarm at 7:30, next equals now
        // and moves to tomorrow.
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_YEAR, 1);
            // A day added onto the hour the clocks skip lands an hour early; set again, it is the hour after.
            next.set(Calendar.HOUR_OF_DAY, hour);
        }
        if (!isRepeating()) {
            return next;
        }
        // At most seven steps, since any set bit among 0..6 is met within a week. Example: Monday
        // only (bit 0) with next on a Saturday: Saturday (bit 5) and Sunday (bit 6) fail, and
        // Monday breaks the loop after two adds.
        for (int i = 0; i < 7; i++) {
            if ((daysOfWeek & (1 << dayBit(next.get(Calendar.DAY_OF_WEEK)))) != 0) {
                break;
            }
            next.add(Calendar.DAY_OF_YEAR, 1);
            // Set again for the same skipped-hour reason as after the first add.
            next.set(Calendar.HOUR_OF_DAY, hour);
        }
        return next;
    }
}
