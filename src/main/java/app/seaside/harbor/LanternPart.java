/*
 * Draws one lantern. The body is always tinted for its distance, and the light clip is shown and
 * tinted only while the landscape is dark. Both are rechecked on attach and on each light change.
 */
package app.seaside.harbor;

import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class LanternPart extends LandscapePart {

	public LanternPart(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		this.update();
	}

	private void update() {
		boolean dark = this.context.light.isDark();
		DisplayObjectContainer c = this.getContainer();
		DisplayObject body = c.getChildByNameOrNull("body_mc");
		DisplayObject light = c.getChildByNameOrNull("light_mc");
		// The body uses the 'ground' tint and the light uses the 'light' tint, both at distance
		// 200.
		this.setDistanceColorTransform(body, 200f, "ground");
		light.setVisible(dark);
		if (dark) {
			this.setDistanceColorTransform(light, 200f, "light");
		}
	}

	@Override
	protected void doDetach() {

	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta d) {
		if (d.allChanged || d.lightChanged) {
			this.update();
		}
	}
}
