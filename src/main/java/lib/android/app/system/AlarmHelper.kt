package lib.android.app.system

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.text.format.DateFormat
import java.util.Locale

/** Alarm scheduling and the user's next alarm clock. */
object AlarmHelper {
    /** Wakes the device at [whenMs] (wall clock); exact where the app may set exact alarms. */
    @JvmStatic
    fun setExact(context: Context, whenMs: Long, pi: PendingIntent) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.set(AlarmManager.RTC_WAKEUP, whenMs, pi)
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, whenMs, pi)
        }
    }

    /**
     * The next alarm clock set by the user as short weekday and time in the device's 12/24-hour
     * style, or null when none is set.
     */
    @JvmStatic
    fun getNextAlarmText(context: Context): String? {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarm = am.nextAlarmClock ?: return null
        val skeleton = if (DateFormat.is24HourFormat(context)) "EHm" else "Ehma"
        val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton)
        return DateFormat.format(pattern, alarm.triggerTime).toString()
    }
}
