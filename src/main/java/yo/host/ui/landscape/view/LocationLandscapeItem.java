package yo.host.ui.landscape.view;

/**
 * A landscape of the "Nearby" category ("near"), listed from the location's server info.
 */
public final class LocationLandscapeItem extends LandscapeItem {
    public LocationLandscapeItem(String landscapeId) {
        super("near", landscapeId);
    }
}
