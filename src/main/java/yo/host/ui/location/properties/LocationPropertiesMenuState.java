package yo.host.ui.location.properties;

/**
 * Which items the location properties menu shows: Rename and Set as Home.
 */
public final class LocationPropertiesMenuState {
    public boolean rename;
    public boolean setAsHome;

    public LocationPropertiesMenuState(boolean rename, boolean setAsHome) {
        this.rename = rename;
        this.setAsHome = setAsHome;
    }

    @Override
    public String toString() {
        return "rename=" + this.rename + ", setAsHome=" + this.setAsHome;
    }
}
