package yo.lib.gl.town.street;

/**
 * One car lane of a street: vehicles on it drive at depth z in the given direction (1 to the
 * left, 2 to the right).
 */
public class Lane {
	public Road road;
	public float z;
	public int direction;

	public Lane(Road road, float z, int direction) {
		this.road = road;
		this.z = z;
		this.direction = direction;
	}
}
