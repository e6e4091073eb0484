/*
 * An event that carries only the type string it passes to LibEvent, with an empty Companion
 * exposed as a static instance.
 */
package app.landscape;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.event.LibEvent;

public final class LabeledLandscapeItem extends LibEvent {
    public static final Companion companion = new Companion(null);

    public LabeledLandscapeItem(String type) {
        super(type);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
