package yo.host.ui.landscape.menu.action;

/**
 * Alert message bound to a landscape.
 */
public final class LandscapeDialogState extends AlertMessage {
    /**
     * Fixed at construction, unlike the inherited fields, which stay mutable.
     */
    public final String landscapeId;

    public LandscapeDialogState(boolean showCheckbox, String landscapeId) {
        super(showCheckbox);
        this.landscapeId = landscapeId;
    }
}
