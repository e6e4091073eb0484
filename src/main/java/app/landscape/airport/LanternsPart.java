/*
 * Groups five lanterns, lantern1_mc to lantern5_mc, all at distance 400, under lanterns_mc.
 */
package app.landscape.airport;

import app.landscape.LandscapePart;

public class LanternsPart extends LandscapePart {
	public LanternsPart() {
		super("lanterns_mc");

		for (int i = 0; i < 5; i++) {
			String path = "lantern" + (i + 1) + "_mc";
			LanternPart lanternPart = new LanternPart(400, path);
			add(lanternPart);
		}
	}
}
