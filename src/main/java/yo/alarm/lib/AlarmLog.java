package yo.alarm.lib;

import java.util.Locale;

import rs.lib.mp.Logger;

/**
 * Debug log of the alarm engine; silent unless AlarmOptions.debugEnabled is set.
 */
public final class AlarmLog {

    private AlarmLog() {
    }

    public static void debug(String format, Object... args) {
        if (!AlarmOptions.debugEnabled) {
            return;
        }
        String text = args.length == 0 ? format : String.format(Locale.US, format, args);
        Logger.info("Alarm", text);
    }
}
