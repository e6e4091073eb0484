// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the project has
// no Firebase project and no Google Play services here, so no registration token can be issued;
// getToken fails the way FCM does when the service is unreachable.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/**
 * Messaging entry point; one instance a process.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Always fails with IOException("SERVICE_NOT_AVAILABLE").
     */
    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
