package yo.lib.gl.town.street;

/**
 * A point of the town map: x and depth z, the road it lies on (may be null inside a route, then
 * the walker keeps his road), the car lane for vehicles, and the facing direction (1 left, 2
 * right, 3 away, 4 towards the viewer). Coordinates left NaN keep the walker's current value.
 */
public class StreetLocation {
	public String id;
	public float x = Float.NaN;
	public float z = Float.NaN;
	public Road road;
	public Lane lane;
	public int direction = 0;

	public StreetLocation() {
	}

	public StreetLocation(float x, float z, Road road) {
		this.x = x;
		this.z = z;
		this.road = road;
	}

	public String toString() {
		return "StreetLocation(id=" + this.id + ", x=" + this.x + ", z=" + this.z + ")";
	}
}
