/*
 * Adds four LanternPart children bound to 'lantern1_mc' through 'lantern4_mc'.
 */
package app.seaside.harbor;

import app.landscape.LandscapePart;

public class LanternsPart extends LandscapePart {
	public LanternsPart() {
		for (int i = 0; i < 4; i++) {
			String name = "lantern" + (i + 1) + "_mc";
			this.add(new LanternPart(name));
		}
	}

}
