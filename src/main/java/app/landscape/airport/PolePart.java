/*
 * Runs the same night-light logic as a lantern, but from StaticObjectPart's update and with its
 * stored distance. The body is tinted, and the light is shown and tinted only at night; a missing
 * body logs a warning and stops.
 */
package app.landscape.airport;

import rs.lib.mp.display.DisplayObject;

import rs.lib.mp.Logger;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class PolePart extends StaticObjectPart {

	public PolePart(float distance, String path) {
		super(path, distance);
	}

	@Override
	protected void doUpdate() {
		boolean night = context.lightModel.isNight();
		DisplayObject light = getContainer().getChildByNameOrNull("light_mc");
		DisplayObject body = getContainer().getChildByNameOrNull("body_mc");
		if (body == null) {
			Logger.warn("Pole body missing, path=" + path);
			return;
		}
		setDistanceColorTransform(body, this.getDistance());

		if (light == null) return;
		light.setVisible(night);
		if (!night) return;
		setDistanceColorTransform(light, this.getDistance(), "light");
	}
}
