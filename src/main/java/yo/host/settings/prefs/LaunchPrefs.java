package yo.host.settings.prefs;

import yo.host.prefs.HostPrefs;

/**
 * First launch time and launch count, read from the host prefs.
 */
public final class LaunchPrefs {
    private LaunchPrefs() {
    }

    /** 0 until the first launch is recorded. */
    public static long getFirstLaunchTime() {
        return HostPrefs.getFirstRunTime();
    }

    public static void setFirstLaunchTime(long time) {
        HostPrefs.setFirstRunTime(time);
    }

    public static long getLaunchCount() {
        return HostPrefs.getLaunchCount();
    }
}
