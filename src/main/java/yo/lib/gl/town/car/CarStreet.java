package yo.lib.gl.town.car;

import yo.lib.gl.town.street.Lane;
import yo.lib.gl.town.street.Street;

/**
 * A street with two car lanes: lane 0 lies near z1 and runs to the left, lane 1 lies near z2 and
 * runs to the right.
 */
public class CarStreet extends Street {
	public Lane[] lanes;

	public CarStreet(float x1, float x2, float z1, float z2) {
		super(x1, x2, z1, z2);
		float quarter = (z2 - z1) / 4f;
		this.lanes = new Lane[] { new Lane(this, z1 + quarter, 1), new Lane(this, z2 - quarter, 2) };
	}
}
