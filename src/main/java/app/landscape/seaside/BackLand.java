/*
 * Builds the back land layer at distance 300 from an air-covered ground clip and a static trees
 * clip.
 */
package app.landscape.seaside;

import app.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class BackLand extends LandscapePart {

public BackLand() {
	super("backLand_mc");
	setDistance(300);
	add(new AirCoveredPart("ground_mc", 150, 300));
	add(new StaticObjectPart("trees_mc", 300));
}

}
