package yo.lib.gl.town.man;

import java.util.List;

import rs.lib.mp.script.Script;
import yo.lib.gl.town.bench.BenchLocation;
import yo.lib.gl.town.creature.CreatureScript;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.StreetLocation;

/**
 * Walks a man through a route, point by point in straight lines at his walking speed. A NaN x or
 * z of a point keeps his current one. Unless startFromCurrentLocation is set he is first put at
 * the route's first point. At the end: a bench location seats him, a gate runs its enter script
 * (none means he leaves the scene), any other point leaves him standing.
 */
public class ManRouteScript extends CreatureScript {
	public final Man man;
	public final List<StreetLocation> route;
	public boolean startFromCurrentLocation = false;
	private int index;

	public ManRouteScript(Man man, List<StreetLocation> route) {
		super(man);
		this.man = man;
		this.route = route;
	}

	@Override
	protected void doStart() {
		super.doStart();
		this.index = 0;
		this.man.standUp();
		if (!this.startFromCurrentLocation && !this.route.isEmpty()) {
			this.man.selectStreetLocation(this.route.get(0));
			this.index = 1;
		}
		this.man.getBody().setPlay(isPlay());
		if (this.index >= this.route.size()) {
			finish();
			return;
		}
		this.man.selectWalkArmature(this.man.getDirection());
	}

	@Override
	protected void doPlay(boolean play) {
		super.doPlay(play);
		this.man.getBody().setPlay(play);
	}

	@Override
	protected void doTick(long time) {
		while (this.index < this.route.size()) {
			StreetLocation target = this.route.get(this.index);
			if (!walk(this.man, target.x, target.z, time)) {
				return;
			}
			if (target.road != null) {
				this.man.road = target.road;
			}
			this.index++;
			time = 0;
		}
		finish();
	}

	@Override
	protected void doFinish() {
		super.doFinish();
		if (isCancelled || this.man.isDisposed()) {
			return;
		}
		StreetLocation last = this.route.isEmpty() ? null : this.route.get(this.route.size() - 1);
		if (last instanceof BenchLocation) {
			BenchLocation location = (BenchLocation) last;
			location.seat.bench.sitDown(location.seat, this.man);
			return;
		}
		if (last instanceof GateLocation) {
			Script script = ((GateLocation) last).createEnterScript(this.man);
			if (script == null) {
				this.man.dispose();
				return;
			}
			this.man.runScript(script);
			return;
		}
		this.man.stand();
	}

	/**
	 * Moves the man towards (x, z) for ms at his walking speed, turning him to face the way he
	 * goes; true once he is there. NaN keeps the current coordinate.
	 */
	static boolean walk(Man man, float x, float z, long ms) {
		float tx = Float.isNaN(x) ? man.getWorldX() : x;
		float tz = Float.isNaN(z) ? man.getWorldZ() : z;
		float dx = tx - man.getWorldX();
		float dz = tz - man.getWorldZ();
		float distance = (float) Math.sqrt(dx * dx + dz * dz);
		if (distance < 0.001f) {
			man.setWorldX(tx);
			man.setWorldZ(tz);
			return true;
		}
		int direction;
		if (Math.abs(dx) >= Math.abs(dz)) {
			direction = dx < 0 ? 1 : 2;
		} else {
			// larger z lies farther from the viewer
			direction = dz > 0 ? 3 : 4;
		}
		if (direction != man.getDirection() || man.getBody().getCurrentArmature() == null) {
			man.setDirection(direction);
			man.selectWalkArmature(direction);
		}
		float step = man.getSpeed() * man.getLandscapeVectorScale() * ms;
		if (step >= distance) {
			man.setWorldX(tx);
			man.setWorldZ(tz);
			return true;
		}
		man.setWorldX(man.getWorldX() + dx * step / distance);
		man.setWorldZ(man.getWorldZ() + dz * step / distance);
		return false;
	}
}
