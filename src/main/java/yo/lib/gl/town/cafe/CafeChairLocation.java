package yo.lib.gl.town.cafe;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLocation;

/**
 * A cafe chair: where a guest sits (x, depth z, feet at seatScreenY) and who sits there.
 */
public class CafeChairLocation extends StreetLocation {
	public float seatScreenY = Float.NaN;
	public Man man;

	public CafeChairLocation(float x, float z, float seatScreenY) {
		this.x = x;
		this.z = z;
		this.seatScreenY = seatScreenY;
	}

	public boolean isVacant() {
		return this.man == null || this.man.isDisposed();
	}
}
