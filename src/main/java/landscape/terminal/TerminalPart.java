/*
 * A static terminal object at distance 280 that carries the name label part. Each update tints the
 * body, the optional snow and the lights for that distance, and shows the lights only while the
 * light model reports them on.
 */
package landscape.terminal;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class TerminalPart extends StaticObjectPart {
	private static float DISTANCE = 280.0F;

	public TerminalPart() {
		super("terminal_mc", DISTANCE);
		this.add(new TerminalLabelPart());
	}

	protected void doUpdate() {
		boolean lightOn = this.context.lightModel.isLightOn();
		DisplayObject candidate = this.getContainer().getChildByNameOrNull("body_mc");
		// Without a "body_mc" child the whole container is tinted as ground, and snow is tinted
		// only when a body exists.
		if(candidate == null) {
			candidate = this.getContainer();
		} else {
			DisplayObject body = this.getContainer().getChildByNameOrNull("snow_mc");
			if(body != null) {
				this.setDistanceColorTransform(body, DISTANCE, "snow");
			}
		}

		this.setDistanceColorTransform(candidate, DISTANCE, "ground");
		// A "lights_mc" child is expected here; its visibility follows lightOn.
		DisplayObject lights = this.getContainer().getChildByNameOrNull("lights_mc");
		lights.setVisible(lightOn);
		if(lightOn) {
			this.setDistanceColorTransform(lights, DISTANCE, "light");
		}
	}
}
