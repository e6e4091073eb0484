/*
 * An implementer writes the six methods declared here plus log(), which has no default. Each
 * default method passes one CrashlyticsService call to the like-named method here. If an
 * implementer overrides a default, that call no longer reaches its like-named method.
 */
package rs.lib.mp;

/**
 * Crash reporting service written with the platform SDK's names (setLong, setString,
 * recordException ...); the CrashReporter calls are passed on to them.
 */
public interface CrashLogger extends Crashlytics {
    void setLong(String key, long value);

    void setBoolean(String key, boolean value);

    void setInt(String key, int value);

    void setFloat(String key, float value);

    void setString(String key, String value);

    void recordException(Throwable t);

    @Override
    default void logException(Throwable e) {
        recordException(e);
    }

    @Override
    default void setBoolKey(String key, boolean value) {
        setBoolean(key, value);
    }

    @Override
    default void setFloatKey(String key, float value) {
        setFloat(key, value);
    }

    @Override
    default void setIntKey(String key, int value) {
        setInt(key, value);
    }

    @Override
    default void setLongKey(String key, long value) {
        setLong(key, value);
    }

    @Override
    default void setStringKey(String key, String value) {
        setString(key, value);
    }
}
