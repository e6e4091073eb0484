package rs.lib.mp;

/**
 * Crash reporting service as the host creates and installs it (CrashReporter.setCrashlyticsFor).
 */
public interface Crashlytics extends CrashlyticsService {
}
