/*
 * Adds a landscape id, fixed once constructed, to the AlertMessage fields; visibility is set
 * through the parent constructor.
 */
package yo.host.ui.landscape.menu.action;

/**
 * Alert message bound to a landscape.
 */
public final class LandscapeDialogState extends AlertMessage {
    public final String landscapeId;

    public LandscapeDialogState(boolean visible, String landscapeId) {
        super(visible);
        this.landscapeId = landscapeId;
    }
}
