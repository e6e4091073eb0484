// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common): the project ships no
// google-services values, so there is no Firebase project to connect to. It only holds the
// application context that the other Firebase stand-ins read.
package com.google.firebase;

import android.content.Context;

/**
 * The default Firebase app of the process, made by initializeApp.
 */
public class FirebaseApp {
    private static final Object LOCK = new Object();
    private static FirebaseApp defaultApp;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Makes the default app on the first call; later calls return the same app.
     */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            if (defaultApp == null) {
                Context app = context.getApplicationContext();
                defaultApp = new FirebaseApp(app != null ? app : context);
            }
            return defaultApp;
        }
    }

    /**
     * The default app. Firebase's start-up provider makes it when the process starts; library
     * providers are not merged into this app's manifest, so it is made here from the process's
     * context on first use.
     *
     * @throws IllegalStateException when the process has no context yet
     */
    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            if (defaultApp == null) {
                Context context = rs.lib.mp.AppContext.Companion.getContext();
                if (context == null) {
                    throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
                }
                return initializeApp(context);
            }
            return defaultApp;
        }
    }

    public Context getApplicationContext() {
        return this.applicationContext;
    }
}
