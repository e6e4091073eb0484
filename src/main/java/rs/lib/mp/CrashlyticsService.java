package rs.lib.mp;

/**
 * Crash reporting back end that CrashReporter hands its log lines, keys and exceptions to.
 */
public interface CrashlyticsService {
    void log(String message);

    void logException(Throwable e);

    void setBoolKey(String key, boolean value);

    void setFloatKey(String key, float value);

    void setIntKey(String key, int value);

    void setLongKey(String key, long value);

    void setStringKey(String key, String value);
}
