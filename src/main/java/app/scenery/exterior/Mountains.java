/*
 * Builds the mountain landscape part from five static layers named "mountain1_mc" to
 * "mountain5_mc", each with its parallax distance taken from the matching entry of distances, then
 * adds a smoke layer after them.
 */
package app.scenery.exterior;

import app.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class Mountains extends LandscapePart
{
	// starting from closest horizontally
	public static float[] distances = {
			750f,
			1500f, 
			3000f, 
			5000f,
			7000f
	};
	
	public Mountains ()
	{
		super("mountains_mc");
		StaticObjectPart part;
		String name;
		for (int i = 0; i < distances.length; i++) {
			float distance = distances[i];
			name = "mountain" + (i + 1) + "_mc";
			part = (i == 2) ? new MountainPart(name, distance) : new StaticObjectPart(name, distance);
			if (i != 2 && i != 3) part.snowInWinter = true;
			else part.snowInWinter = true;
			part.setParallaxDistance(distance);
			add(part);
		}
		add(new SmokePart());
	}
}
