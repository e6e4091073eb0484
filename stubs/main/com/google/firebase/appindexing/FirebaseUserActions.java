// Stand-in for Firebase App Indexing's FirebaseUserActions (see Indexable): keeps the actions
// that were started and not yet ended.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Records user actions; one instance a process.
 */
public abstract class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions() {
    };
    private final List<Action> started = new ArrayList<>();

    public static FirebaseUserActions getInstance(Context context) {
        return instance;
    }

    public Task<Void> start(Action action) {
        synchronized (this.started) {
            this.started.add(action);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> end(Action action) {
        synchronized (this.started) {
            this.started.remove(action);
        }
        return Tasks.forResult(null);
    }
}
