/*
 * Builds the pagoda scene's foreground from two snow-covered side ground clips and four stones,
 * each stone clip sized from a width table and set at its own parallax distance.
 */
package app.landscape.pagoda;

import app.landscape.LandscapePart;

import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class ForegroundStonesPart extends LandscapePart {

	private static final float[] stoneWidths = new float[] {
		10,30,20,20,30,30,30,10,30
	};

	public ForegroundStonesPart (){
		AirCoveredPart foregroundPart = new AirCoveredPart("leftForeground_mc", 10, 400);
		foregroundPart.setParallaxDistance(200);
		add(foregroundPart);
		foregroundPart.snowInWinter = true;

		foregroundPart = new AirCoveredPart("rightForeground_mc", 10, 400);
		foregroundPart.setParallaxDistance(260);
		foregroundPart.snowInWinter = true;
		add(foregroundPart);

		addStone(3, 200);
		addStone(4, 200);
		addStone(5, 260);
		addStone(8, 260);
	}
	
	/**
	 * Stone numbers index stoneWidths from 1, so i must be 1 to 9; addStone(3, 200) makes
	 * "stone3_mc" with width 20.
	 */
	private void addStone(int i, float distance){
		float width = stoneWidths[i - 1];
		String name = "stone" + i + "_mc";
		StaticObjectPart stonePart = new StaticObjectPart(name, width);
		stonePart.setParallaxDistance(distance);
		add(stonePart);
	}
}
