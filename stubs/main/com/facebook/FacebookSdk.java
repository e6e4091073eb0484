// Stand-in for the Facebook SDK core (com.facebook.android:facebook-core): the project has no
// Facebook app id or client token, and the real SDK refuses to start without them and talks to
// Facebook's servers. This one only records that the SDK was started, for AppEventsLogger.
package com.facebook;

import android.content.Context;

/**
 * SDK start-up state of the process.
 */
public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (applicationContext == null) {
            Context app = context.getApplicationContext();
            applicationContext = app != null ? app : context;
        }
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
