/*
 * Mutable flags and season name for a landscape season control. A new instance is hidden and
 * disabled, with an empty name.
 */
package yo.host.ui.location.properties;

public final class LandscapeSeasonState {
	private boolean isEnabled;
	private boolean isVisible;
	/**
	 * Starts as an empty string, not null.
	 */
	private String seasonName = "";

	public final String getSeasonName() {
		return this.seasonName;
	}

	public final boolean isEnabled() {
		return this.isEnabled;
	}

	public final boolean isVisible() {
		return this.isVisible;
	}

	public final void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public final void setSeasonName(String seasonName) {
		this.seasonName = seasonName;
	}

	public final void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
}
