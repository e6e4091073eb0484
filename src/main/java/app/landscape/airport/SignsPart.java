/*
 * Adds a static part for each sign with a nonzero distance. With this table, sign2_mc gets 20,
 * sign5_mc to sign8_mc get 100, and signs 1, 3 and 4 are skipped.
 */
package app.landscape.airport;

import app.landscape.LandscapePart;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class SignsPart extends LandscapePart {
	private static final float[] signDistances = new float[] {0, 20, 0, 0, 100, 100, 100, 100};

	public SignsPart() {
		for (int i = 0; i < signDistances.length; i++) {
			float distance = signDistances[i];
			if (distance == 0) continue;

			String path = "sign" + (i + 1) + "_mc";

			StaticObjectPart signPart = new StaticObjectPart(path, distance);
			add(signPart);
		}
	}
}
