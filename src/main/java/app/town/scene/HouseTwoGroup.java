/*
 * Builds a house yard with a bench, fences and a shadow in doInit. In doStart it registers its
 * gate, door entrance and bench with the shared street life, then wires a BenchVisitController to
 * them. doStart reads the house and bench that doInit created, so it must run second. Depths are
 * written in unscaled units and multiplied by the vector scale.
 */
package app.town.scene;

import app.landscape.station.HouseTwoPart;

import app.landscape.LandscapePart;

import rs.lib.mp.FloatRange;

import yo.lib.gl.stage.landscape.parts.ShadowPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.street.DoorLocation;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;

public class HouseTwoGroup extends LandscapePart {
	private static int fenceZ = 860;
	public HouseTwoPart house;
	public BenchPart bench;
	public Street street;
	public HouseTwoGateLocation area2Gate;
	public DoorLocation doorLocation;
	public BenchVisitController visitController;
	private StreetLife streetLife;
	
	public HouseTwoGroup(StreetLife streetLife) {
		super(null);
		this.streetLife = streetLife;
	}
	
	
	@Override
	protected void doInit() {
		
		float vectorScale = getVectorScale();
		
		this.house = new HouseTwoPart("first_line_house_2", 245f);
		this.add(this.house);
		this.house.setVisible(this.getVisible());
		this.bench = new BenchPart("bench1", 245f, 2);
		// Bench depth and draw order share one value, 930.0968 at vectorScale 1, between the fence
		// depth of 860 and fence4's 974.
		this.bench.setPseudoZ(this.bench.z = vectorScale * 930.0968f);
		this.bench.seatScreenY = vectorScale * 1101f;
		// The seat screen x range spans 170 to 190 at vectorScale 1.
		this.bench.screenXRange = new FloatRange(vectorScale * 170f, vectorScale * 190f);
		this.add(this.bench);
		LandscapePart fence2 = new StaticObjectPart("fence2", 245);
		fence2.setPseudoZ(fenceZ * vectorScale);
		this.add(fence2);
		LandscapePart fence3 = new StaticObjectPart("fence3", 245);
		fence3.setPseudoZ(fenceZ * vectorScale);
		this.add(fence3);
		LandscapePart fence4 = new StaticObjectPart("fence4", 245);
		fence4.setPseudoZ(vectorScale * 974f);
		this.add(fence4);
		this.add(new StaticObjectPart("fence5", 245));
		LandscapePart shadow = new ShadowPart("shadow", 245);
		shadow.setPseudoZ(vectorScale * 852f);
		this.add(shadow);
	}

	@Override
	protected void doStart() {
		// The gate must exist before the controller, which copies its busy flag onto it.
		this.area2Gate = new HouseTwoGateLocation(this, "area2");
		this.streetLife.addGateLocation(this.area2Gate);
		this.doorLocation = new DoorLocation(this.streetLife, this.house.door, "area2.house.door");
		this.streetLife.addEntranceLocation(this.doorLocation);
		this.streetLife.addBench(this.bench);
		
		// The controller's doorZ is the fence depth, 860 at vectorScale 1. Door exits end there,
		// and street walks toward a seat first pass 20 to 40 units beyond it.
		this.visitController = new BenchVisitController(this.street, this.bench, this.doorLocation, this.area2Gate, fenceZ * this.getVectorScale());
		this.visitController.attachHandlers();
	}

}
