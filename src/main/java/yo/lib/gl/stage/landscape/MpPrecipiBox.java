/*
 * A landscape part created with the key "precip". It adds no behavior of its own.
 */
package yo.lib.gl.stage.landscape;

import app.landscape.LandscapePart;

public class MpPrecipiBox extends LandscapePart {
	public MpPrecipiBox() {
		super("precip", null, 2, null);
	}
}
