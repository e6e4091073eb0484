package yo.lib.gl.town.street;

import rs.lib.mp.script.Script;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.DoorScript;
import yo.lib.gl.town.man.Man;

/**
 * A house door as a gate and an entrance of the street: men reaching it go in through the door,
 * men spawned at it come out. A spawn handler, when set, decides what a man coming out does.
 */
public class DoorLocation extends GateLocation {
	public interface SpawnHandler {
		void handleSpawn(DoorLocation doorLocation, Man man);
	}

	public StreetLife streetLife;
	public Door door;
	public SpawnHandler spawnHandler;

	public DoorLocation(StreetLife streetLife, Door door, String id) {
		this.streetLife = streetLife;
		this.door = door;
		this.id = id;
		this.x = door.enterScreenPoint.x;
	}

	@Override
	public Script createEnterScript(Man man) {
		DoorScript script = new DoorScript(man, this);
		script.direction = DoorScript.DIRECTION_IN;
		return script;
	}

	/**
	 * Lets a man come out of the door: the spawn handler decides, or else he steps out to z2 of
	 * the street in front and walks to a random gate.
	 */
	public void spawn(Man man) {
		SpawnHandler handler = this.spawnHandler;
		if (handler != null) {
			handler.handleSpawn(this, man);
			return;
		}
		man.runScript(createComeOutScript(man));
	}

	protected Script createComeOutScript(Man man) {
		DoorScript script = new DoorScript(man, this);
		script.direction = DoorScript.DIRECTION_OUT;
		Road road = this.road;
		if (road != null) {
			script.z2 = road.randomiseZ();
		}
		script.onFinishCallback = s -> {
			if (s.isCancelled) {
				return;
			}
			this.streetLife.getMenController().sendToRandomGate(man, this);
		};
		return script;
	}
}
