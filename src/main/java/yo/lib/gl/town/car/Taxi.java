package yo.lib.gl.town.car;

import rs.lib.mp.display.DisplayObject;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.vehicle.StreetVehicle;

/**
 * A taxi: with taxi off it drives as a private car, without the roof sign and chequers
 * ("taxiSign").
 */
public class Taxi extends StreetVehicle {
	public boolean taxi = true;

	public Taxi(StreetLife streetLife) {
		super(streetLife, "Taxi");
	}

	@Override
	protected void updateLooks() {
		super.updateLooks();
		DisplayObject sign = findPart("taxiSign");
		if (sign != null) {
			sign.setVisible(this.taxi);
		}
	}
}
