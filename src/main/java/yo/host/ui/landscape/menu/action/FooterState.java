/*
 * Footer display states, with a Companion that maps a stored ordinal back to its constant.
 */
package yo.host.ui.landscape.menu.action;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum FooterState {
    DEFAULT,
    PROGRESS,
    SUCCESS,
    ERROR;

    public static final FooterState.Companion Companion = new FooterState.Companion((DefaultConstructorMarker) null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Scans the constants linearly for a matching ordinal; for example, 2 gives SUCCESS. Any
         * value outside 0 to 3 throws IllegalArgumentException, and reordering the constants
         * changes which state an ordinal maps to.
         */
        public final FooterState fromOrdinal(int ordinal) {
            FooterState[] states = values();
            int count = states.length;

            FooterState state;
            for(int index = 0; index < count; ++index) {
                state = states[index];
                if (state.ordinal() == ordinal) {
                    return state;
                }
            }

            throw new IllegalArgumentException("Unknown value " + ordinal);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
