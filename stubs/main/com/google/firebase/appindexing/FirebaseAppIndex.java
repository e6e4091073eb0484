// Stand-in for Firebase App Indexing's FirebaseAppIndex (see Indexable): there is no device search
// index here, so documents are kept in a process-wide map by url.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The on-device index; one instance a process.
 */
public abstract class FirebaseAppIndex {
    private static final FirebaseAppIndex instance = new FirebaseAppIndex() {
    };
    private final Map<String, Indexable> documents = new LinkedHashMap<>();

    public static FirebaseAppIndex getInstance(Context context) {
        return instance;
    }

    /**
     * Adds the documents or replaces those with the same url.
     */
    public Task<Void> update(Indexable... indexables) {
        synchronized (this.documents) {
            for (Indexable indexable : indexables) {
                this.documents.put(indexable.getUrl(), indexable);
            }
        }
        return Tasks.forResult(null);
    }
}
