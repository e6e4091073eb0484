package yo.lib.gl.town.street;

/**
 * A street for pedestrians, crossing the whole scene along x.
 */
public class Street extends Road {
	public Street(float x1, float x2, float z1, float z2) {
		super(x1, x2, z1, z2);
	}
}
