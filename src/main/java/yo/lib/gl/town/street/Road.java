package yo.lib.gl.town.street;

/**
 * A strip of the town map that people and vehicles move along: it runs along x from x1 to x2 and
 * spans the depth band z1..z2 (z1 nearer the horizon, z2 nearer the viewer).
 */
public class Road {
	public float x1;
	public float x2;
	public float z1;
	public float z2;

	public Road(float x1, float x2, float z1, float z2) {
		this.x1 = x1;
		this.x2 = x2;
		this.z1 = z1;
		this.z2 = z2;
	}

	/**
	 * A random depth inside the road's band.
	 */
	public float randomiseZ() {
		return (float) (this.z1 + Math.random() * (this.z2 - this.z1));
	}

	public boolean containsX(float x) {
		return x >= this.x1 && x <= this.x2;
	}

	/**
	 * The road's end where people enter or leave the scene: 1 is the x1 end, any other value the
	 * x2 end.
	 */
	public float getEndX(int end) {
		return end == 1 ? this.x1 : this.x2;
	}
}
