/*
 * Adds five houses to the scene, each a HousePart bound by name to a child clip and given one
 * entry of the HOUSES table.
 */
package app.seaside.harbor;

import app.landscape.LandscapePart;

public class HousesPart extends LandscapePart {

	private static final HouseData[] HOUSES = { //
			new HouseData("Müller", 7, 22, true), //
			new HouseData("Virtanen", 9, 0), //
			new HouseData("Jones", 9, 0), //
			new HouseData("Simths", 8, 0.5f, true), //
			new HouseData("Tower", 7f, 1.5f, false, "tower"), //
			new HouseData("Ivanovs", 10f, 1.25f, true), //
			new HouseData("Martin", 7.5f, 23.25f), //
			new HouseData("Novák", 9, 0)//
	};

	public HousesPart() {
		this.addHouse(0);
		this.addHouse(3);
		this.addHouse(4);
		this.addHouse(5);
		this.addHouse(6);
	}

	/**
	 * Clip names are one-based: index 3 binds 'house4_mc' to the fourth entry.
	 */
	private void addHouse(int index) {
		this.add(new HousePart("house" + (index + 1) + "_mc", HOUSES[index]));
	}

}
