/*
 * Mutable view state for a home-location section: its visibility, whether it uses the current
 * location, its name and its icon resource. A new instance is hidden and not using the current
 * location, with name "?" and icon 0; the companion builds an instance that is explicitly hidden.
 */
package yo.host.ui.location.properties;

public final class HomeSectionState {
	public static final Companion Companion = new Companion();
	private int iconResId;
	private boolean isUsingCurrentLocation;
	private boolean isVisible;
	private String name = "?";

	public final int getIconResId() {
		return this.iconResId;
	}

	public final String getName() {
		return this.name;
	}

	public final boolean isUsingCurrentLocation() {
		return this.isUsingCurrentLocation;
	}

	public final boolean isVisible() {
		return this.isVisible;
	}

	public final void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setUsingCurrentLocation(boolean isUsingCurrentLocation) {
		this.isUsingCurrentLocation = isUsingCurrentLocation;
	}

	public final void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public String toString() {
		// isUsingCurrentLocation is printed as "checked", and the name and icon are left out.
		return "visible=" + this.isVisible + ", checked=" + this.isUsingCurrentLocation;
	}

	public static final class Companion {
		private Companion() {
		}

		public final HomeSectionState makeInvisibleState() {
			HomeSectionState homeSectionState = new HomeSectionState();
			// New instances already default to invisible, so this call only restates that default.
			homeSectionState.setVisible(false);
			return homeSectionState;
		}
	}
}
