/*
 * Builds a fixed landscape group of a house, a bush, a fence and three thuya objects, all at
 * distance 245. The house copies the group's visibility once, when the group is constructed.
 */
package app.town.scene;

import app.landscape.station.HouseOnePart;

import app.landscape.LandscapePart;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class HouseOneGroup extends LandscapePart {
	public HouseOnePart house;
	public HouseOneGroup() {
		super(null);
		this.house = new HouseOnePart("first_line_house_1", 245);
		this.add(this.house);
		this.house.setVisible(this.getVisible());
		this.add(new StaticObjectPart("bush1", 245));
		this.add(new StaticObjectPart("fence1", 245));
		this.add(new StaticObjectPart("thuya1", 245));
		this.add(new StaticObjectPart("thuya2", 245));
		this.add(new StaticObjectPart("thuya3", 245));
	}
}
