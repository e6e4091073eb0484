/*
 * Outcome of editing one location's properties: its id, and whether the home location changed or
 * the location was renamed. The id starts empty and both flags start false until they are set.
 */
package yo.host.ui.location.properties;

public final class LocationPropertiesResult {
	private boolean homeLocationChanged;
	private String locationId = "";
	private boolean locationRenamed;

	public final boolean getHomeLocationChanged() {
		return this.homeLocationChanged;
	}

	public final String getLocationId() {
		return this.locationId;
	}

	public final boolean getLocationRenamed() {
		return this.locationRenamed;
	}

	public final void setHomeLocationChanged(boolean homeLocationChanged) {
		this.homeLocationChanged = homeLocationChanged;
	}

	public final void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public final void setLocationRenamed(boolean locationRenamed) {
		this.locationRenamed = locationRenamed;
	}

	public String toString() {
		// Covers all three fields in one line.
		return "id=" + this.locationId + ", homeChanged=" + this.homeLocationChanged + ", renamed=" + this.locationRenamed;
	}
}
