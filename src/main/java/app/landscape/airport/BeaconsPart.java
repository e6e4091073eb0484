/*
 * Builds seventeen beacon parts, beacon1_mc to beacon17_mc, each taking its distance from the
 * table by index; e.g. beacon12_mc gets 200. Only the first sets wantContainer, and none is
 * interactive.
 */
package app.landscape.airport;

import app.landscape.LandscapePart;

public class BeaconsPart extends LandscapePart {
	private static final float[] beaconDistances = new float[] {20, 20, 50, 50, 50, 50, 20, 20, 50, 50, 50, 200, 200, 200, 200, 200, 200};

	public BeaconsPart() {
		for (int i = 0; i < beaconDistances.length; i++) {
			float distance = beaconDistances[i];
			String path = "beacon" + (i + 1) + "_mc";
			BeaconPart beaconPart = new BeaconPart(path, distance);
			if (i == 0) beaconPart.wantContainer = true;
			beaconPart.interactive = false;
			this.add(beaconPart);
		}
	}
}
