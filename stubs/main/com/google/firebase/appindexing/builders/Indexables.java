// Stand-in for Firebase App Indexing's Indexables (see com.google.firebase.appindexing.Indexable).
package com.google.firebase.appindexing.builders;

/**
 * Builders for indexable documents.
 */
public final class Indexables {
    private Indexables() {
    }

    public static DigitalDocumentBuilder digitalDocumentBuilder() {
        return new DigitalDocumentBuilder();
    }
}
