package yo.host.ui.location.organizer;

/**
 * What the location organizer hands back when it closes: the chosen location id (null when none
 * was chosen), whether it is the home location, whether the selection changed, and whether the
 * location's default landscape should be shown.
 */
public final class LocationSelection {
    public String locationId;
    public boolean home;
    public boolean changed;
    public boolean defaultLandscape;

    public LocationSelection(String locationId, boolean home, boolean changed) {
        this.locationId = locationId;
        this.home = home;
        this.changed = changed;
    }

    @Override
    public String toString() {
        return "LocationSelection(locationId=" + this.locationId + ", home=" + this.home + ", changed=" + this.changed + ", defaultLandscape=" + this.defaultLandscape + ")";
    }
}
