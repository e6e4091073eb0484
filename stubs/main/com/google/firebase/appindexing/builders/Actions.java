// Stand-in for Firebase App Indexing's Actions (see com.google.firebase.appindexing.Indexable).
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

/**
 * Factories for common user actions.
 */
public final class Actions {
    private Actions() {
    }

    public static Action newView(String name, String url) {
        return new Action("ViewAction", name, url);
    }
}
