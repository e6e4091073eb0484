/*
 * Builds the front land layer at distance 250 from a ground clip and an agava clip, with parallax
 * distances 250 and 200; its attach step adds nothing.
 */
package app.landscape.seaside;

import app.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class FrontLand extends LandscapePart {
@Override
protected void doAttach() {
}

public FrontLand() {
	super("frontLand_mc");
	setDistance(250);

    LandscapePart ground = new AirCoveredPart("ground_mc", 10, 250);
    ground.setParallaxDistance(250);
	add(ground);

    LandscapePart agava = new StaticObjectPart("agava_mc", 10);
    agava.setParallaxDistance(200);
    add(agava);
}

}
