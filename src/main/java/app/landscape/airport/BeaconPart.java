/*
 * Tints one beacon for its distance on each update: the optional grass sprite and the beacon body
 * get ground tinting, and the light sprite is shown only at night, with light tinting. Without a
 * beacon_mc child, only the grass is handled.
 */
package app.landscape.airport;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.TextureSprite;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class BeaconPart extends StaticObjectPart {

	public BeaconPart(String path, float distance) {
		super(path, distance);
	}

	@Override
	protected void doUpdate() {
		boolean night = context.lightModel.isNight();
		DisplayObjectContainer container = getContainer();

		TextureSprite groundSprite = (TextureSprite)container.getChildByNameOrNull("grass_mc");
		if (groundSprite != null) setDistanceColorTransform(groundSprite, this.getDistance(), "ground");

		DisplayObjectContainer beaconMc = (DisplayObjectContainer)container.getChildByNameOrNull("beacon_mc");
		if (beaconMc == null) return;

		setDistanceColorTransform(beaconMc.getChildByNameOrNull("body_mc"), this.getDistance(), "ground");
		TextureSprite lightSprite = (TextureSprite)beaconMc.getChildByNameOrNull("light_mc");
		if (lightSprite != null) lightSprite.setVisible(night);

		// In daytime the light is hidden, so its light tint is skipped.
		if (!night) return;
		setDistanceColorTransform(lightSprite, this.getDistance(), "light");
	}
}
