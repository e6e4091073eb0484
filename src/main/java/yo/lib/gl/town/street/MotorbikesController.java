package yo.lib.gl.town.street;

import java.util.ArrayList;

import dragonBones.Armature;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.motorbike.Harley;
import yo.lib.gl.town.motorbike.Motorbike;

/**
 * Now and then sends a biker on a motorbike along a car street, in from one end and off at the
 * other.
 */
public class MotorbikesController {
	public static final String HARLEY = "harley";

	public final StreetLife streetLife;
	/** Mean time between two motorbikes, ms. */
	public long spawnIntervalMs = 60000;
	private long timer;

	public MotorbikesController(StreetLife streetLife) {
		this.streetLife = streetLife;
		this.timer = this.spawnIntervalMs / 2;
	}

	/**
	 * A motorbike of the type with a biker in the saddle, not yet on a street.
	 */
	public Motorbike randomise(String type) {
		if (!HARLEY.equals(type)) {
			throw new IllegalArgumentException("Unexpected type, type=" + type);
		}
		Motorbike bike = new Harley(this.streetLife);
		bike.randomise();
		Man driver = this.streetLife.getMenController().getFactory().createMan("gentleman");
		driver.setInteractive(false);
		driver.canBeBig = false;
		driver.role = Gentleman.BIKER;
		driver.randomise();
		Armature armature = driver.getBody().selectArmature("Sit");
		armature.getAnimation().gotoAndStop("harley_driver");
		bike.selectDriver(driver);
		return bike;
	}

	public void tick(long ms) {
		this.timer -= ms;
		if (this.timer > 0) {
			return;
		}
		this.timer = (long) (this.spawnIntervalMs * (0.5 + Math.random()));
		spawn();
	}

	/**
	 * A Harley on a random lane of a random car street, entering from the lane's start.
	 */
	public Motorbike spawn() {
		ArrayList<CarStreet> carStreets = new ArrayList<CarStreet>();
		for (Road road : this.streetLife.streets) {
			if (road instanceof CarStreet) {
				carStreets.add((CarStreet) road);
			}
		}
		if (carStreets.isEmpty() || this.streetLife.actorsSpriteTree == null) {
			return null;
		}
		CarStreet street = carStreets.get((int) (Math.random() * carStreets.size()));
		Lane lane = street.lanes[(int) (Math.random() * street.lanes.length)];
		Motorbike bike = randomise(HARLEY);
		StreetLocation location = new StreetLocation();
		location.lane = lane;
		float margin = 200f * this.streetLife.getVectorScale();
		location.x = lane.direction == 1 ? street.x2 + margin : street.x1 - margin;
		bike.setStreetLocation(location);
		bike.start();
		return bike;
	}

	public void dispose() {
	}
}
