// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): without a Firebase
// project no report can be sent. Breadcrumbs and custom keys are kept for the process and
// recorded non-fatal exceptions are written to the log with those keys (tag "FirebaseCrashlytics").
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Crash reporter; one instance a process.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    /** Breadcrumbs beyond this count drop the oldest first. */
    private static final int MAX_LOG_LINES = 64;
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private final List<String> logLines = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        synchronized (this) {
            if (this.logLines.size() == MAX_LOG_LINES) {
                this.logLines.remove(0);
            }
            this.logLines.add(message);
        }
        Log.d(TAG, message);
    }

    public void setCustomKey(String key, String value) {
        synchronized (this) {
            this.customKeys.put(key, value);
        }
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, Boolean.toString(value));
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, Integer.toString(value));
    }

    public void setCustomKey(String key, long value) {
        setCustomKey(key, Long.toString(value));
    }

    public void setCustomKey(String key, float value) {
        setCustomKey(key, Float.toString(value));
    }

    /**
     * Writes the exception with the current keys and breadcrumbs; a null throwable is ignored.
     */
    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        String report;
        synchronized (this) {
            report = "Non-fatal exception, keys=" + this.customKeys + ", log=" + this.logLines;
        }
        Log.w(TAG, report, throwable);
    }
}
