package yo.lib.gl.town.vehicle;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.street.Lane;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

/**
 * A car or another vehicle of the street, drawn by its sprite tree symbol (art facing left, the
 * "body" child painted color1). Put on a lane it stands there; started, it drives along the lane
 * at preferredVx and is gone once off the road.
 */
public class StreetVehicle extends LandscapeActor {
	/** Usual speed, vector units per ms. */
	public static final float DEFAULT_SPEED = 0.12f;

	public final StreetLife streetLife;
	public final String symbol;
	/** Body colour 0xRRGGBB, -1 keeps the art's colour. */
	public int color1 = -1;
	/** Driving speed, units per ms; NaN is DEFAULT_SPEED at the landscape's scale. */
	public float preferredVx = Float.NaN;
	public Road road;
	public Lane lane;
	private boolean running = false;

	public StreetVehicle(StreetLife streetLife, String symbol) {
		super(streetLife.getView(), buildDob(streetLife, symbol));
		this.streetLife = streetLife;
		this.symbol = symbol;
		this.name = symbol;
		setMcDirection(1);
		setZOrderUpdateEnabled(true);
		this.toDisposeOnExit = true;
	}

	private static DisplayObject buildDob(StreetLife streetLife, String symbol) {
		DisplayObject dob = streetLife.actorsSpriteTree != null ? streetLife.actorsSpriteTree.buildDobForKey(symbol) : null;
		return dob != null ? dob : new DisplayObjectContainer();
	}

	/**
	 * Puts the vehicle at the location's x on its lane (depth and direction from the lane) and on
	 * the street.
	 */
	public void setStreetLocation(StreetLocation location) {
		Lane lane = location.lane;
		if (lane != null) {
			this.lane = lane;
			this.road = lane.road;
			setWorldZ(lane.z);
			setDirection(lane.direction);
		} else if (location.road != null) {
			this.road = location.road;
			setWorldZ(Float.isNaN(location.z) ? location.road.randomiseZ() : location.z);
		}
		if (location.direction != 0) {
			setDirection(location.direction);
		}
		setWorldX(location.x);
		setWorldY(0f);
		if (this.parent == null) {
			this.streetLife.addActor(this);
		}
		updateLooks();
	}

	/**
	 * Paints the body; subclasses show their own parts.
	 */
	protected void updateLooks() {
		if (this.color1 == -1 || !(this.content instanceof DisplayObjectContainer)) {
			return;
		}
		DisplayObject body = ((DisplayObjectContainer) this.content).getChildByNameOrNull("body");
		if (body != null) {
			body.setColorLight(this.color1);
		}
	}

	protected DisplayObject findPart(String name) {
		if (!(this.content instanceof DisplayObjectContainer)) {
			return null;
		}
		return ((DisplayObjectContainer) this.content).getChildByNameOrNull(name);
	}

	public boolean isRunning() {
		return this.running;
	}

	/**
	 * Drives off along the lane.
	 */
	public void start() {
		if (this.parent == null) {
			this.streetLife.addActor(this);
		}
		updateLooks();
		float speed = Float.isNaN(this.preferredVx) ? DEFAULT_SPEED * getLandscapeVectorScale() : this.preferredVx;
		this.vx = getDirection() == 1 ? -speed : speed;
		this.running = true;
		if (getTicker() == null) {
			setTicker(getContext().timeline);
		}
	}

	public void stop() {
		this.running = false;
		this.vx = 0f;
	}

	@Override
	public void tick(long ms) {
		super.tick(ms);
		if (!this.running) {
			return;
		}
		setWorldX(getWorldX() + this.vx * ms);
		Road road = this.road;
		if (road == null) {
			return;
		}
		float margin = 300f * getLandscapeVectorScale();
		float x = getWorldX();
		if (this.vx < 0 && x < road.x1 - margin || this.vx > 0 && x > road.x2 + margin) {
			this.running = false;
			dispose();
		}
	}
}
