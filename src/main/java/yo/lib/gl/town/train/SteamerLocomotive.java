/*
 * A locomotive whose wheel gear is an armature added to its display and parked on the "move"
 * animation. tick starts or stops that animation only when the moving state changes. While the
 * train moves, tick sets the animation rate from the train's speed and advances it by the frame
 * time.
 */
package yo.lib.gl.town.train;

import app.landscape.LandscapeView;
import dragonBones.Armature;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.lib.gl.town.man.Man;

/**
 * A steam locomotive: its wheel gear is an armature whose "move" animation runs, faster with the
 * speed, while the train rolls.
 */
public class SteamerLocomotive extends Locomotive {
	public final Armature armature;
	private boolean moving = false;

	public SteamerLocomotive(Train train, LandscapeView landscapeView, DisplayObjectContainer dob, Armature armature, Man engineer, DisplayObject lightDob) {
		super(train, landscapeView, dob, engineer, lightDob);
		this.armature = armature;
		dob.addChild(armature.display);
		armature.animation.gotoAndStop("move");
	}

	@Override
	public void tick(long ms, boolean move) {
		// play and stop run once per change rather than every frame.
		if (move != this.moving) {
			this.moving = move;
			if (move) {
				this.armature.animation.play();
			} else {
				this.armature.animation.stop();
			}
		}
		if (move) {
			// abs keeps the gear turning in either direction: a speed of -0.3 gives a time scale
			// of 3.
			this.armature.animation.setTimeScale(Math.abs(this.train.getSpeed2()) * 10f);
			this.armature.advanceTime(ms);
		}
	}

	@Override
	public void dispose() {
		this.armature.dispose();
		super.dispose();
	}
}
