/*
 * Creates one static part for each entry in heights, named mountain1_mc to mountain5_mc, and uses
 * each height as that part's parallax distance too.
 */
package app.landscape.seaside;

import app.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class MountainsPart extends LandscapePart {
static public float heights[] = {1000, 2000, 5000, 7000, 10000};
public MountainsPart() {
	super("mountains_mc");

	for (int i = 0; i < heights.length; i++) {
		float h = heights[i];
		String name = "mountain" + (i+1) + "_mc";
	
		LandscapePart partMount = new StaticObjectPart(name, h);
		partMount.setParallaxDistance(h);
		add(partMount);
	}

}
}
