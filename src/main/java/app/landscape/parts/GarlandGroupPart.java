/*
 * Groups six garland animations at distance 225 in three styles, added as children in the
 * constructor in lamp, house and tree order.
 */
package app.landscape.parts;

import app.landscape.LandscapePart;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;

public class GarlandGroupPart extends LandscapePart {

	private static final String[] lampAndHouseNames = {"GarlandLamps", "GarlandHouse3"};
	private static final String[] houseNames = {"GarlandHouse2", "GarlandFineFood"};
	private static final String[] treeNames = {"GarlandTree4", "GarlandTree5"};
	public GarlandGroupPart() {
		for (String animationName : lampAndHouseNames) {
			GarlandPart part = new GarlandPart(animationName);
			part.setDistance(225);
			// Lamps and the third house blink with period 2000, off phase 0.3 and frame fraction
			// 0.5. The next two houses set only off phase and frame fraction, and the trees keep
			// the GarlandPart defaults.
			part.period = 2000;
			part.offPhase = 0.3f;
			part.frameFraction = 0.5f;
			part.setStyle(1);
			add(part);
		}
		
		for (String animationName : houseNames) {
			GarlandPart part = new GarlandPart(animationName);
			part.setDistance(225);
			part.setStyle(4);
			part.offPhase = 0.2f;
			part.frameFraction = 0.5f;
			add(part);
		}
		
		for (String animationName : treeNames) {
			GarlandPart part = new GarlandPart(animationName);
			part.setDistance(225);
			part.setStyle(2);
			add(part);
		}
	}
}
