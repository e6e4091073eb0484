// Stand-in for Firebase App Indexing's Action (see Indexable): a user action on a url.
package com.google.firebase.appindexing;

/**
 * A user action (such as ViewAction) on the object at url.
 */
public final class Action {
    private final String type;
    private final String name;
    private final String url;

    public Action(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    public String getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public String toString() {
        return this.type + "(" + this.name + ", " + this.url + ")";
    }
}
