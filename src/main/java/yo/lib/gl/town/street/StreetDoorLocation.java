package yo.lib.gl.town.street;

import yo.lib.gl.town.house.Door;

/**
 * A door that opens right onto a street: its gate point lies at the door's x on the street, and
 * men coming out step onto the street before walking on.
 */
public class StreetDoorLocation extends DoorLocation {
	public StreetDoorLocation(StreetLife streetLife, Door door, String id, Road street, SpawnHandler spawnHandler) {
		super(streetLife, door, id);
		this.road = street;
		this.z = street.z1;
		this.spawnHandler = spawnHandler;
	}
}
