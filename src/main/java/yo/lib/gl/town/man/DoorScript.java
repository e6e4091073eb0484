package yo.lib.gl.town.man;

import rs.lib.mp.gl.ScaleTransform;
import yo.lib.gl.town.creature.CreatureScript;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.street.DoorLocation;

/**
 * A man going in or coming out through a house door. Going in (direction 3) he walks to the
 * door's enter point, the door opens, he disappears inside and the door shuts. Coming out
 * (direction 4) he appears at the enter point of the opened door and walks towards the viewer to
 * depth z2, and the door shuts behind him.
 */
public class DoorScript extends CreatureScript {
	public static final int DIRECTION_IN = 3;
	public static final int DIRECTION_OUT = 4;

	public final Man man;
	public final DoorLocation doorLocation;
	public int direction = DIRECTION_IN;
	/** Depth where a man coming out stops; NaN is a few steps in front of the door. */
	public float z2 = Float.NaN;
	private float doorX;
	private float doorZ;

	public DoorScript(Man man, DoorLocation doorLocation) {
		super(man);
		this.man = man;
		this.doorLocation = doorLocation;
	}

	@Override
	protected void doStart() {
		super.doStart();
		Door door = this.doorLocation.door;
		float screenY = door.enterScreenPoint.y;
		ScaleTransform projector = this.man.getProjector();
		this.doorZ = projector != null ? projector.inverseScale(screenY) : this.man.getWorldZ();
		this.doorX = projector != null ? projector.scaleForward(door.enterScreenPoint.x, this.doorZ) : door.enterScreenPoint.x;
		this.man.getBody().setPlay(isPlay());
		this.man.road = null;
		if (this.direction == DIRECTION_OUT) {
			this.man.setWorldZ(this.doorZ);
			door.spawnMan(this.man);
			this.man.setWorldY(0f);
			this.man.setDirection(DIRECTION_OUT);
			this.man.selectWalkArmature(DIRECTION_OUT);
			if (Float.isNaN(this.z2)) {
				this.z2 = this.doorZ - 10f * this.man.getLandscapeVectorScale();
			}
		} else {
			door.open();
		}
	}

	@Override
	protected void doPlay(boolean play) {
		super.doPlay(play);
		this.man.getBody().setPlay(play);
	}

	@Override
	protected void doTick(long time) {
		if (this.direction == DIRECTION_OUT) {
			if (ManRouteScript.walk(this.man, Float.NaN, this.z2, time)) {
				finish();
			}
			return;
		}
		if (ManRouteScript.walk(this.man, this.doorX, this.doorZ, time)) {
			finish();
		}
	}

	@Override
	protected void doFinish() {
		super.doFinish();
		this.doorLocation.door.close();
		if (isCancelled || this.man.isDisposed()) {
			return;
		}
		if (this.direction == DIRECTION_IN) {
			// inside the house
			this.man.dispose();
			return;
		}
		this.man.stand();
	}
}
