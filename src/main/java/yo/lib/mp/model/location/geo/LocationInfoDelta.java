package yo.lib.mp.model.location.geo;

/**
 * Pending change of a GeoLocationInfo; major is set when the location id, landscape, providers,
 * season or city timestamps changed, not only the coordinates.
 */
public final class LocationInfoDelta {
    public boolean major;

    @Override
    public String toString() {
        return "major=" + this.major;
    }
}
