/*
 * Adapts the CrashLogger interface to Firebase Crashlytics. Each call fetches the shared
 * FirebaseCrashlytics instance and forwards log lines, typed custom keys or recorded exceptions to
 * it unchanged.
 */
package yo.host;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import rs.lib.mp.CrashLogger;

public final class CrashlyticsLogger implements CrashLogger {
    @Override
    public void log(String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }

    @Override
    public void setLong(String key, long value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void setBoolean(String key, boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void setInt(String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void setFloat(String key, float value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void setString(String key, String str) {
        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
        // A null string is stored as the literal text "null", so the key still shows up in crash
        // reports with a visible value.
        if (str == null) {
            str = "null";
        }
        instance.setCustomKey(key, str);
    }

    @Override
    public void recordException(Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
    }
}
