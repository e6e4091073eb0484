/*
 * Shows Halloween ghosts. While the holiday is active, tick counts down a random delay and calls
 * spawn if fewer than two ghosts live. spawn builds a ghost from the "Ghost" sprite at a random
 * vector point and starts it. The list keeps each ghost until its finish event removes and
 * disposes it.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import actor.ActorNode;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ScaleTransform;
import yo.lib.gl.effects.halloween.Ghost;
import yo.lib.gl.stage.landscape.LandscapePoint;

/**
 * Halloween ghosts of the street: while the Halloween holiday is on, now and then a ghost rises
 * at one of the vector points (x across, z the screen height of the ground there) and fades away
 * after a while.
 */
public class GhostsController {
	private static final int HALLOWEEN = 1;
	private static final int MAX_GHOSTS = 2;
	private static final long MIN_DELAY_MS = 4000;
	private static final long MAX_DELAY_MS = 15000;

	public final StreetLife streetLife;
	public LandscapePoint[] vectorPoints = new LandscapePoint[0];
	private final ArrayList<Ghost> ghosts = new ArrayList<Ghost>();
	/**
	 * The first ghost may come after 4 s of active holiday, since the timer only runs then.
	 */
	private long timer = MIN_DELAY_MS;
	private int counter = 0;

	private final LibEventListener<ActorNode> onGhostFinish = new LibEventListener<ActorNode>() {
		@Override
		public void onEvent(ActorNode e) {
			Ghost ghost = (Ghost) e.actor;
			GhostsController.this.ghosts.remove(ghost);
			ghost.dispose();
		}
	};

	public GhostsController(StreetLife streetLife) {
		this.streetLife = streetLife;
	}

	public void tick(long ms) {
		if (!this.streetLife.getContext().getHolidays().isActive(HALLOWEEN)) {
			return;
		}
		this.timer -= ms;
		if (this.timer > 0) {
			return;
		}
		// The delay is redrawn even when nothing spawns. Math.random() in [0,1) gives 4000 to just
		// under 15000 ms.
		this.timer = MIN_DELAY_MS + (long) (Math.random() * (MAX_DELAY_MS - MIN_DELAY_MS));
		if (this.ghosts.size() < MAX_GHOSTS && this.vectorPoints.length != 0) {
			spawn();
		}
	}

	public Ghost spawn() {
		if (this.streetLife.actorsSpriteTree == null) {
			return null;
		}
		DisplayObject dob = this.streetLife.actorsSpriteTree.buildDobForKey("Ghost");
		if (dob == null) {
			return null;
		}
		LandscapePoint point = this.vectorPoints[(int) (Math.random() * this.vectorPoints.length)];
		float vectorScale = this.streetLife.getVectorScale();
		Ghost ghost = new Ghost(this.streetLife.getView(), dob, "ghost" + (this.counter++));
		ScaleTransform projector = ghost.getProjector();
		// Point z is a screen height in vector units. With z 200 and vector scale 2, the ground is
		// at screen y 400, which the projector turns into a depth.
		float screenY = point.z * vectorScale;
		ghost.setWorldZ(projector != null ? projector.inverseScale(screenY) : screenY);
		ghost.setWorldX(point.x * vectorScale);
		ghost.identityVolumeZ = this.streetLife.identityVolumeZ;
		ghost.onFinish.add(this.onGhostFinish);
		this.ghosts.add(ghost);
		this.streetLife.addActor(ghost);
		ghost.start();
		return ghost;
	}

	public void dispose() {
		// Iterates a copy with the finish listener unhooked, so no removal from this list runs
		// while it is walked.
		for (Ghost ghost : new ArrayList<Ghost>(this.ghosts)) {
			ghost.onFinish.remove(this.onGhostFinish);
			ghost.dispose();
		}
		this.ghosts.clear();
	}
}
