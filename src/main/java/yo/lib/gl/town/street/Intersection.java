package yo.lib.gl.town.street;

/**
 * A place at x where two roads meet, so a route may pass from one to the other there.
 */
public class Intersection {
	public Road road1;
	public Road road2;
	public float x;

	public Intersection(Road road1, Road road2, float x) {
		this.road1 = road1;
		this.road2 = road2;
		this.x = x;
	}

	/**
	 * The road on the other side of the crossing, or null when the given road does not pass here.
	 */
	public Road getOther(Road road) {
		if (road == this.road1) {
			return this.road2;
		}
		if (road == this.road2) {
			return this.road1;
		}
		return null;
	}
}
