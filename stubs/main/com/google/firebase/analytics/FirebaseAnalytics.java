// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): without a Firebase
// project nothing can be uploaded, so events and user properties are written to the log
// (tag "FA") and user properties are kept for the process.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Analytics entry point; one instance a process.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;
    private final Map<String, String> userProperties = new LinkedHashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * A null bundle logs the event without parameters.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("Logging event: ").append(name);
        if (params != null) {
            text.append(", params=").append(bundleToString(params));
        }
        Log.i(TAG, text.toString());
    }

    /**
     * A null value removes the property.
     */
    public void setUserProperty(String name, String value) {
        synchronized (this.userProperties) {
            if (value == null) {
                this.userProperties.remove(name);
            } else {
                this.userProperties.put(name, value);
            }
        }
        Log.i(TAG, "Setting user property: " + name + "=" + value);
    }

    private static String bundleToString(Bundle params) {
        StringBuilder s = new StringBuilder("{");
        for (String key : params.keySet()) {
            if (s.length() > 1) {
                s.append(", ");
            }
            s.append(key).append('=').append(params.get(key));
        }
        return s.append('}').toString();
    }
}
