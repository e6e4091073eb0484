/*
 * Builds a fixed landscape group of a house, a for-sale sign and two fences, each at distance 245.
 * The house takes the group's visibility once, at construction time.
 */
package app.town.scene;

import app.landscape.station.HouseFourPart;

import app.landscape.LandscapePart;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class HouseFourGroup extends LandscapePart {
	public HouseFourPart house;
	
	public HouseFourGroup() {
		super(null);
		
		this.house = new HouseFourPart("first_line_house_4", 245f);
		this.add(this.house);
		this.house.setVisible(this.getVisible());
		
		this.add(new StaticObjectPart("signForSale", 245f));
		this.add(new StaticObjectPart("fence10", 245f));
		this.add(new StaticObjectPart("fence11", 245f));
	}
	
}
