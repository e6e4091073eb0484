package yo.lib.gl.town.train;

import java.util.ArrayList;

import app.landscape.LandscapeView;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.lib.gl.stage.landscape.LandscapeActor;

/**
 * A train on the rails: its vans in a row, the first attached (the locomotive) leading. It rolls
 * along x at vx (units per ms, the sign telling the way), eases towards targetVx by acceleration,
 * and may be told to stop at an x.
 */
public class Train extends LandscapeActor {
	public final String type;
	public final ArrayList<Van> vans = new ArrayList<Van>();
	/** Speed to reach, units per ms (signed). */
	public float targetSpeed = 0f;
	/** Change of speed, units per ms². */
	public float acceleration = 0.0002f;
	private float length = 0f;
	private float speed = 0f;
	private boolean night = false;

	public Train(LandscapeView landscapeView, String type) {
		super(landscapeView, new DisplayObjectContainer());
		this.type = type;
		this.setZOrderUpdateEnabled(true);
	}

	/**
	 * Adds the van behind the others: with the train heading left the row grows to the right.
	 */
	public void attachVan(Van van) {
		this.vans.add(van);
		float scale = this.landscapeView.getVectorScale();
		van.dob.setX(this.length);
		getContainer().addChild(van.dob);
		this.length += van.getWidth() + van.gap * scale;
		van.updateLight(this.night);
	}

	public float getLength() {
		return this.length;
	}

	public float getSpeed2() {
		return this.speed;
	}

	/**
	 * Rolls at once at the given speed.
	 */
	public void setSpeed2(float value) {
		this.speed = value;
		this.targetSpeed = value;
	}

	public boolean isMoving() {
		return this.speed != 0f;
	}

	public void setNight(boolean value) {
		if (this.night == value) {
			return;
		}
		this.night = value;
		for (Van van : this.vans) {
			van.updateLight(value);
		}
	}

	@Override
	public void tick(long ms) {
		super.tick(ms);
		if (this.speed != this.targetSpeed) {
			float dv = this.acceleration * ms;
			if (Math.abs(this.targetSpeed - this.speed) <= dv) {
				this.speed = this.targetSpeed;
			} else {
				this.speed += this.targetSpeed > this.speed ? dv : -dv;
			}
		}
		if (this.speed != 0f) {
			setWorldX(getWorldX() + this.speed * ms);
		}
		boolean move = this.speed != 0f;
		for (Van van : this.vans) {
			van.tick(ms, move);
		}
	}

	@Override
	protected void doDispose() {
		for (Van van : this.vans) {
			van.dispose();
		}
		this.vans.clear();
		super.doDispose();
	}
}
