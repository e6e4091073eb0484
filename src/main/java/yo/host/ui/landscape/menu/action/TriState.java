/*
 * Three-level value, 0 none, 1 half, 2 full, created through the Companion factories. Only full
 * and half have tests, so the none level reads as neither full nor half.
 */
package yo.host.ui.landscape.menu.action;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Tri-state flag holder.
 */
public final class TriState {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public final TriState ofFull() {
            return new TriState(2, null);
        }

        public final TriState ofNone() {
            return new TriState(0, null);
        }

        public final TriState ofHalf() {
            return new TriState(1, null);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private int value;


    private TriState(int value) {
        this.value = value;
    }


    public final boolean isFull() {
        return this.value == 2;
    }

    public final boolean isHalf() {
        return this.value == 1;
    }

    /**
     * This public constructor accepts any int; a value like 3 reads as neither full nor half.
     */
    public TriState(int value, DefaultConstructorMarker marker) {
        this(value);
    }
}
