/*
 * List entry for one location, keyed by its id, with flags, ordering values and text that describe
 * its row.
 */
package yo.host.ui.location.organizer.view;

import yo.host.ui.location.organizer.weather.LocationOptions;

public final class LocationItem extends ListItem {
	public boolean isCurrent;
	public boolean isDeletable;
	public boolean isEnabled;
	public boolean isFavorite;
	public boolean isHome;
	public boolean isSuggested;
	public String locationId;
	public LocationOptions options;
	public int sortIndex;
	public int rank;
	public String subtitle;
	public String timeZoneId;
	public String iconName;
	public String title;

	public LocationItem(String locationId) {
		super();
		this.locationId = locationId;
		// The title starts empty rather than null.
		this.title = "";
	}

	@Override 
	public String toString() {
		// Shows only the title and the favorite and suggested flags, quoted as one string.
		return "'" + this.title + ", isFav=" + this.isFavorite + ", isSug=" + this.isSuggested + "'";
	}
}
