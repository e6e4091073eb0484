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
     * @throws IllegalStateException when initializeApp was not called in this process
     */
    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            if (defaultApp == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
            }
            return defaultApp;
        }
    }

    public Context getApplicationContext() {
        return this.applicationContext;
    }
}
