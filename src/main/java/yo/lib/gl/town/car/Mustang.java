package yo.lib.gl.town.car;

import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.vehicle.StreetVehicle;

/**
 * A Mustang on the street.
 */
public class Mustang extends StreetVehicle {
	public Mustang(StreetLife streetLife) {
		super(streetLife, "Mustang");
	}
}
