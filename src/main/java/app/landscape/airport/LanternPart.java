/*
 * Tints one lantern for its distance when attached and whenever the light or the whole context
 * changes. The body is always tinted; the light sprite is visible only at night and is then tinted
 * as light.
 */
package app.landscape.airport;

import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;

import rs.lib.mp.display.DisplayObject;

import rs.lib.mp.Logger;

public class LanternPart extends LandscapePart {
	/**
	 * The constructor always overwrites this default of 100.
	 */
	private float distance = 100;

	public LanternPart(float distance, String path) {
		super(path);
		this.distance = distance;
	}

	private void update() {
		boolean night = context.lightModel.isNight();
		DisplayObject light = getContainer().getChildByNameOrNull("light_mc");
		DisplayObject body = getContainer().getChildByNameOrNull("body_mc");
		// A missing body logs a warning and skips the light as well.
		if (body == null) {
			Logger.warn("Lantern body missing, path=" + path);
			return;
		}
		setDistanceColorTransform(body, this.distance);

		if (light == null) return;
		light.setVisible(night);
		if (!night) return;
		setDistanceColorTransform(light, this.distance, "light");
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		if (delta.allChanged || delta.lightChanged) {
			update();
		}
	}

	@Override
	protected void doDetach() {
	}
}
