package yo.host.model.prefs;

import rs.lib.mp.time.Clock;

import yo.host.prefs.HostPrefs;

/**
 * When the splash and the interstitial were last shown; 0 (undefined time) before the first show.
 */
public final class SplashPrefs {
    private SplashPrefs() {
    }

    public static long getLastSplashTime() {
        return HostPrefs.getLong("last_splash_time", 0L);
    }

    public static void markSplashShown() {
        HostPrefs.putLong("last_splash_time", Clock.currentTimeMs());
    }

    public static long getLastInterstitialTime() {
        return HostPrefs.getLong("last_interstitial_time", 0L);
    }

    public static void markInterstitialShown() {
        HostPrefs.putLong("last_interstitial_time", Clock.currentTimeMs());
    }
}
