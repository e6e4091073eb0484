/*
 * Mutable display state for one UI element: label, order, and the enabled, visible, checkable and
 * locked flags. Two shared instances cover showing and hiding progress.
 */
package yo.host.ui.landscape.menu.action;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class LandscapeUiState {
    public static final Companion Companion = new Companion(null);
    /**
     * SHOW_PROGRESS and HIDE_PROGRESS are shared, non-final and mutable instances, so changing a field on one
     * affects every user of it.
     */
    public static LandscapeUiState SHOW_PROGRESS = new LandscapeUiState(true);
    public static LandscapeUiState HIDE_PROGRESS = new LandscapeUiState(false);
    public int order;
    public CharSequence label;
    public boolean enabled = true;
    public boolean checkable;
    public boolean locked;
    public boolean visible = true;

    public LandscapeUiState(boolean enabled, String label, boolean checkable) {
        this(enabled, label);
        this.checkable = checkable;
    }

    public LandscapeUiState(boolean enabled, int order, String label) {
        this(enabled, label);
        this.order = order;
    }

    public LandscapeUiState(boolean enabled, String label) {
        this(enabled);
        this.label = label;
    }

    /**
     * Every constructor ends in this one, so the field initializers run and enabled is then
     * overwritten; visible stays true and order stays 0 unless set.
     */
    public LandscapeUiState(boolean enabled) {
        this.enabled = enabled;
    }



    /**
     * The Companion declares no members besides its constructors.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
