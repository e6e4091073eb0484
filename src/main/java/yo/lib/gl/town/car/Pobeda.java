package yo.lib.gl.town.car;

import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.vehicle.StreetVehicle;

/**
 * A Pobeda on the street.
 */
public class Pobeda extends StreetVehicle {
	public Pobeda(StreetLife streetLife) {
		super(streetLife, "Pobeda");
	}
}
