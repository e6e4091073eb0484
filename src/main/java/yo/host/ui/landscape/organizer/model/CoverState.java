/*
 * Flags for the cover row; the no-argument constructor leaves showButtons false, like pinned and
 * hidden.
 */
package yo.host.ui.landscape.organizer.model;

public final class CoverState {
    public boolean pinned;

    public boolean hidden;

    public boolean showButtons;

    public CoverState(boolean showButtons) {
        this.showButtons = showButtons;
    }

    public CoverState() {
    }
}
