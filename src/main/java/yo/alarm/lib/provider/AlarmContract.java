package yo.alarm.lib.provider;

import android.net.Uri;

import yo.alarm.lib.AlarmConfig;

/**
 * Table and column names of the alarm provider.
 */
public final class AlarmContract {

    private AlarmContract() {
    }

    public static final class Alarms {
        public static final String TABLE = "alarms";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmConfig.Provider.getAuthority() + "/" + TABLE);

        public static final String _ID = "_id";
        public static final String HOUR = "hour";
        public static final String MINUTES = "minutes";
        /**
         * Bit mask of weekdays, bit 0 is Monday and bit 6 is Sunday; 0 rings once.
         */
        public static final String DAYS_OF_WEEK = "daysofweek";
        public static final String ENABLED = "enabled";
        public static final String VIBRATE = "vibrate";
        public static final String LABEL = "label";
        public static final String RINGTONE = "ringtone";
        public static final String DELETE_AFTER_USE = "delete_after_use";

        private Alarms() {
        }
    }
}
