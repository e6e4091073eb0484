// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links): short links are
// made by the Dynamic Links service, which this project cannot reach (no Firebase project, and
// the service is shut down), so building a short link fails and callers take their fallback URL.
package com.google.firebase.dynamiclinks;

/**
 * Entry point for building links; one instance a process.
 */
public abstract class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks() {
    };

    public static synchronized FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
