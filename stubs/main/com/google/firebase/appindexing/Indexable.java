// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing, not served here):
// an indexed document, kept in the process's index by FirebaseAppIndex.
package com.google.firebase.appindexing;

/**
 * A document for the on-device index: its type, name and url.
 */
public interface Indexable {
    String getType();

    String getName();

    String getUrl();
}
