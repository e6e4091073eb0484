/*
 * Places a gate at the house door's entry x, at the z1 of the group's street. Every man entering
 * through it is handed to the group's visit controller, and the exit script is always null.
 */
package app.town.scene;

import rs.lib.mp.script.Script;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Road;

public class HouseThreeGateLocation extends GateLocation {
	private HouseThreeGroup group;

	/**
	 * Reads group.house and group.street, so the group must have both set before this gate is
	 * built.
	 */
	public HouseThreeGateLocation(HouseThreeGroup group, String name) {
		this.group = group;
		this.id = name;
		Door door = group.house.door;
		Road street = this.road = group.street;
		this.x = door.enterScreenPoint.x;
		this.z = street.z1;
	}

	@Override
	public Script createEnterScript(Man man) {
		HouseThreeGroup group = this.group;
		return group.visitController.createVisitScript(man);
	}

	@Override
	public Script createExitScript(Man man, float delay) {
		return null;
	}
}
