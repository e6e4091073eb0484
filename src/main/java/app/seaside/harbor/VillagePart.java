/*
 * Builds the village layer at distance 200 from palms, houses, lanterns and a static backdrop
 * clip, added in that order.
 */
package app.seaside.harbor;

import app.landscape.LandscapePart;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class VillagePart extends LandscapePart {

	public VillagePart() {
		super("village_mc");
		
		this.setDistance(200);
		
		this.add(new PalmsPart());
		this.add(new HousesPart());
		this.add(new LanternsPart());
		this.add(new StaticObjectPart("greenBack1_mc", 200));
	}

}
