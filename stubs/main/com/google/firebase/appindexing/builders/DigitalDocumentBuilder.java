// Stand-in for Firebase App Indexing's DigitalDocumentBuilder (see
// com.google.firebase.appindexing.Indexable).
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

/**
 * Builds a DigitalDocument indexable from a name and url.
 */
public final class DigitalDocumentBuilder {
    private String name;
    private String url;

    DigitalDocumentBuilder() {
    }

    public DigitalDocumentBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public DigitalDocumentBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public Indexable build() {
        final String name = this.name;
        final String url = this.url;
        return new Indexable() {
            @Override
            public String getType() {
                return "DigitalDocument";
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public String toString() {
                return "DigitalDocument(" + name + ", " + url + ")";
            }
        };
    }
}
