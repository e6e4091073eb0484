/*
 * Adds four poles at distance 400 under poles_mc; the loop starts at 1, so names run pole2_mc to
 * pole5_mc.
 */
package app.landscape.airport;

import app.landscape.LandscapePart;

public class PolesPart extends LandscapePart {

	public PolesPart() {
		super("poles_mc");
		for (int i = 1; i < 5; i++) {
			String path = "pole" + (i + 1) + "_mc";
			PolePart poleObjectPart = new PolePart(400, path);
			add(poleObjectPart);
		}
	}
}
