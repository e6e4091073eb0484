/*
 * The head van of a train. The constructor seats the optional engineer and mounts the optional
 * head light, which stays hidden until updateLight shows it at night. dispose releases the
 * engineer before the van itself.
 */
package yo.lib.gl.town.train;

import app.landscape.LandscapeView;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.lib.gl.town.man.Man;

/**
 * The head of a train: the engineer looks out of the cab ("cab" child), and the head light
 * ("light" place, or the front) shines at night.
 */
public abstract class Locomotive extends Van {
	public final Man engineer;
	public final DisplayObject lightDob;

	protected Locomotive(Train train, LandscapeView landscapeView, DisplayObjectContainer dob, Man engineer, DisplayObject lightDob) {
		super(train, landscapeView, dob);
		this.engineer = engineer;
		this.lightDob = lightDob;
		DisplayObject cab = dob.getChildByNameOrNull("cab");
		if (engineer != null) {
			// Without a container child named "cab", the engineer is added straight to the van's
			// display.
			DisplayObjectContainer place = cab instanceof DisplayObjectContainer ? (DisplayObjectContainer) cab : dob;
			engineer.setProjector(null);
			engineer.setWorldX(0f);
			engineer.setWorldY(0f);
			engineer.selectWalkArmature(1);
			engineer.stand();
			place.addChild(engineer);
		}
		if (lightDob != null) {
			DisplayObject place = dob.getChildByNameOrNull("light");
			// Without a "light" child, the light keeps its own position.
			if (place != null) {
				lightDob.setX(place.getX());
				lightDob.setY(place.getY());
			}
			// The light starts hidden, so the locomotive is dark until the first
			// updateLight(true).
			lightDob.setVisible(false);
			dob.addChild(lightDob);
		}
	}

	@Override
	public void updateLight(boolean night) {
		if (this.lightDob != null) {
			this.lightDob.setVisible(night);
		}
	}

	@Override
	public void dispose() {
		if (this.engineer != null) {
			this.engineer.dispose();
		}
		super.dispose();
	}
}
