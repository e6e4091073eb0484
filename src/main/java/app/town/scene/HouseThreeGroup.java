/*
 * Builds a house yard with a bench, a postbox and fences in doInit. In doStart it registers its
 * gate, door entrance and bench with the shared street life, then wires a BenchVisitController to
 * them. doInit must run before doStart, because doStart reads the house door and the bench that
 * doInit creates. Depths are written in unscaled units and multiplied by the vector scale.
 */
package app.town.scene;

import app.landscape.station.HouseThreePart;

import app.landscape.LandscapePart;

import rs.lib.mp.FloatRange;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.street.DoorLocation;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;

public class HouseThreeGroup extends LandscapePart {
	/**
	 * Shared depth for fence6 and fence8, and also the visit controller's doorZ.
	 */
	private static int fenceZ = 860;
	public HouseThreePart house;
	public BenchPart bench;
	public Street street;
	public HouseThreeGateLocation area3Gate;
	public DoorLocation doorLocation;
	public BenchVisitController visitController;
	private StreetLife streetLife;
	
	public HouseThreeGroup(StreetLife streetLife) {
		super(null);
		this.streetLife = streetLife;
	}
	
	
	@Override
	protected void doInit() {
		
		
		this.house = new HouseThreePart("first_line_house_3", 245f);
		this.add(this.house);
		this.house.setVisible(this.getVisible());
		
		float vectorScale = getVectorScale();
		
		this.bench = new BenchPart("loungePlace", 245f, 2);
		// Bench depth and draw order share one value. With vectorScale 1 both are 929.0968, which
		// lies between the fence depth of 860 and fence7's 974.
		this.bench.setPseudoZ(this.bench.z = vectorScale * 929.0968f);
		this.bench.seatScreenY = vectorScale * 1106f;
		// The seat screen x range spans 844 to 873 at vectorScale 1.
		this.bench.screenXRange = new FloatRange(vectorScale * 844f, vectorScale * 873f);
		this.add(this.bench);
		this.add(new StaticObjectPart("bush2", 245f));
		this.add(new PostboxPart("postbox", 245f));
		this.add(new StaticObjectPart("grill", 245f));
		this.add(new StaticObjectPart("pool", 245f));
		this.add(new StaticObjectPart("thuya4", 245f));
		this.add(new StaticObjectPart("thuya5", 245f));
		this.add(new StaticObjectPart("thuya6", 245f));
		LandscapePart fence6 = new StaticObjectPart("fence6", 245);
		fence6.setPseudoZ(fenceZ * vectorScale);
		this.add(fence6);
		LandscapePart fence7 = new StaticObjectPart("fence7", 245);
		fence7.setPseudoZ(vectorScale * 974f);
		this.add(fence7);
		LandscapePart fence8 = new StaticObjectPart("fence8", 245);
		fence8.setPseudoZ(fenceZ * vectorScale);
		this.add(fence8);
		this.add(new StaticObjectPart("fence9", 245f));
		
	}

	@Override
	protected void doStart() {
		// The gate must exist before the controller, which copies its busy flag onto it.
		this.area3Gate = new HouseThreeGateLocation(this, "area3");
		this.streetLife.addGateLocation(this.area3Gate);
		this.doorLocation = new DoorLocation(this.streetLife, this.house.door, "area3.house.door");
		this.streetLife.addEntranceLocation(this.doorLocation);
		this.streetLife.addBench(this.bench);
		
		// The controller's doorZ is the fence depth, 860 at vectorScale 1. Men leaving through the
		// door walk out to that depth, and street walks toward a seat first pass 20 to 40 units
		// beyond it.
		this.visitController = new BenchVisitController(this.street, this.bench, this.doorLocation, this.area3Gate, fenceZ * this.getVectorScale());
		this.visitController.attachHandlers();
	}

}
