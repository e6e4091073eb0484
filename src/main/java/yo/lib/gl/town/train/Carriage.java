/*
 * Dresses one passenger carriage. randomise tints the body with the passenger train's carriage
 * colour and shows the "head" or "tail" end only on the first or last carriage. It then refills
 * the numbered windows with passengers from the factory. updateLight shows each window's light at
 * night. The carriage keeps the passengers it made in its own list, so a later randomise or
 * dispose can release them.
 */
package yo.lib.gl.town.train;

import java.util.ArrayList;

import app.landscape.LandscapeView;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.SpriteTree;
import yo.lib.gl.town.man.Man;

/**
 * A passenger carriage in the train's colour. Its windows ("window1", "window2"...) show
 * passengers, more when the train is full; the first and the last carriage show their ends
 * ("head", "tail").
 */
public class Carriage extends Van {
	public final SpriteTree spriteTree;
	public final PassengerFactory passengerFactory;
	public boolean first = false;
	public boolean last = false;
	private final ArrayList<Man> passengers = new ArrayList<Man>();

	public Carriage(Train train, SpriteTree spriteTree, LandscapeView landscapeView, DisplayObjectContainer dob, PassengerFactory passengerFactory) {
		super(train, landscapeView, dob);
		this.spriteTree = spriteTree;
		this.passengerFactory = passengerFactory;
	}

	@Override
	public void randomise() {
		// A carriage of any other kind of train gets no tint and a fixed density of 0.5.
		PassengerTrain passengerTrain = this.train instanceof PassengerTrain ? (PassengerTrain) this.train : null;
		DisplayObject body = this.dob.getChildByNameOrNull("body");
		if (body != null && passengerTrain != null && passengerTrain.carriageColor != -1) {
			body.setColorLight(passengerTrain.carriageColor);
		}
		DisplayObject head = this.dob.getChildByNameOrNull("head");
		if (head != null) {
			head.setVisible(this.first);
		}
		DisplayObject tail = this.dob.getChildByNameOrNull("tail");
		if (tail != null) {
			tail.setVisible(this.last);
		}
		// Old passengers are disposed first, so calling randomise again never leaves earlier
		// people in the windows.
		for (Man man : this.passengers) {
			man.dispose();
		}
		this.passengers.clear();
		float density = passengerTrain != null ? passengerTrain.passengerDensity : 0.5f;
		// Windows are read from "window1" upward. The scan stops at the first missing name or
		// non-container, so with window1, window2 and window4 only the first two are filled.
		for (int i = 1; ; i++) {
			DisplayObject window = this.dob.getChildByNameOrNull("window" + i);
			if (!(window instanceof DisplayObjectContainer)) {
				break;
			}
			Man man = this.passengerFactory.randomisePassenger(density);
			// A null passenger leaves this window empty, and the loop moves on to the next one.
			if (man == null) {
				continue;
			}
			// The passenger is reset to the window's origin, standing, before it is added inside
			// the window.
			man.setProjector(null);
			man.setWorldX(0f);
			man.setWorldY(0f);
			man.selectWalkArmature(4);
			man.stand();
			((DisplayObjectContainer) window).addChild(man);
			this.passengers.add(man);
		}
	}

	@Override
	public void updateLight(boolean night) {
		for (int i = 1; ; i++) {
			DisplayObject window = this.dob.getChildByNameOrNull("window" + i);
			// Unlike randomise, a window that is not a container does not end this scan; it simply
			// has no light to switch.
			if (window == null) {
				break;
			}
			DisplayObject light = window instanceof DisplayObjectContainer ? ((DisplayObjectContainer) window).getChildByNameOrNull("light") : null;
			if (light != null) {
				light.setVisible(night);
			}
		}
	}

	@Override
	public void dispose() {
		for (Man man : this.passengers) {
			man.dispose();
		}
		this.passengers.clear();
		super.dispose();
	}
}
