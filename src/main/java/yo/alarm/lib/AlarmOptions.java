package yo.alarm.lib;

/**
 * Switches of the alarm engine.
 */
public final class AlarmOptions {
    public static boolean debugEnabled;

    private AlarmOptions() {
    }
}
