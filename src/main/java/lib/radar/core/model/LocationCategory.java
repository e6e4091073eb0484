package lib.radar.core.model;

/**
 * Region of a location for the radar screen; its id is passed to the radar as an intent extra.
 */
public enum LocationCategory {
	OTHER(0),
	UNITED_STATES(1),
	EU(2),
	JAPAN(3),
	AUSTRALIA(4);

	private final int id;

	LocationCategory(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
