/*
 * A street vehicle that adds nothing of its own beyond the name "SchoolBus" passed to
 * StreetVehicle.
 */
package yo.lib.gl.town.car;

import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.vehicle.StreetVehicle;

/**
 * A SchoolBus on the street.
 */
public class SchoolBus extends StreetVehicle {
	public SchoolBus(StreetLife streetLife) {
		super(streetLife, "SchoolBus");
	}
}
