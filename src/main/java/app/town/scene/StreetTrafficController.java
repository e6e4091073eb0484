/*
 * Runs off the context timeline: attaching subscribes tick to onTick and detaching unsubscribes,
 * with isTicking keeping the listener from being added or removed twice. Each tick counts the
 * timer down by the frame delta and, at zero, rolls a new delay and may spawn a car. Cars leave
 * the list through their onDisposed event, and dispose tears down any still driving.
 */
package app.town.scene;

import java.util.ArrayList;

import actor.ActorNode;
import app.landscape.LandscapePart;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.RandomUtil;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.car.FordCrown;
import yo.lib.gl.town.car.Mustang;
import yo.lib.gl.town.car.Pobeda;
import yo.lib.gl.town.car.SchoolBus;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.street.Lane;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.gl.town.vehicle.StreetVehicle;

/**
 * Car traffic of a town street: every few seconds, while the road is not full, a random car (now
 * and then a taxi, a police car or the school bus) drives in on a random lane of the car street
 * and off at the other end. The pedestrian street beside it is kept for the people.
 */
public class StreetTrafficController extends LandscapePart {
	private static final int[] COLORS = new int[] { 0x578ba3, 0xd1789b, 0x65a357, 0x787852, 0xb03030, 0x303030, 0xe0e0e0, 0x2a4a8a };
	private static final int MAX_CARS = 4;
	private static final long MIN_DELAY_MS = 4000;
	private static final long MAX_DELAY_MS = 15000;

	public final StreetLife streetLife;
	public final Street street;
	public final CarStreet carStreet;
	private final ArrayList<StreetVehicle> cars = new ArrayList<StreetVehicle>();
	/**
	 * Starts at the minimum delay, so the first car can come about 4 s after play begins; the
	 * countdown is frozen while paused.
	 */
	private long timer = MIN_DELAY_MS;
	private boolean isTicking = false;

	private final LibEventListener<LibEvent> onTick = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			tick(getContext().timeline.deltaMs);
		}
	};

	private final LibEventListener<ActorNode> onCarDisposed = new LibEventListener<ActorNode>() {
		@Override
		public void onEvent(ActorNode e) {
			StreetTrafficController.this.cars.remove(e.actor);
		}
	};

	public StreetTrafficController(StreetLife streetLife, Street street, CarStreet carStreet) {
		super((String) null);
		this.streetLife = streetLife;
		this.street = street;
		this.carStreet = carStreet;
	}

	@Override
	protected void doAfterAttach() {
		super.doAfterAttach();
		if (!this.isTicking) {
			this.isTicking = true;
			getContext().timeline.onTick.add(this.onTick);
		}
	}

	@Override
	protected void doDetach() {
		if (this.isTicking) {
			this.isTicking = false;
			getContext().timeline.onTick.remove(this.onTick);
		}
		super.doDetach();
	}

	private void tick(long ms) {
		if (!isPlay()) {
			return;
		}
		this.timer -= ms;
		if (this.timer > 0) {
			return;
		}
		// The next delay is uniform in [4000, 15000) ms; for example, a random value of 0.5 gives
		// 4000 + 5500 = 9500 ms. It is rearmed even when no car spawns, so a full road skips a
		// whole slot.
		this.timer = MIN_DELAY_MS + (long) (Math.random() * (MAX_DELAY_MS - MIN_DELAY_MS));
		if (this.cars.size() < MAX_CARS && this.streetLife.actorsSpriteTree != null) {
			spawnCar();
		}
	}

	/**
	 * A random car entering from the start of a random lane.
	 */
	public StreetVehicle spawnCar() {
		StreetVehicle car = createRandomCar();
		Lane lane = this.carStreet.lanes[(int) (Math.random() * this.carStreet.lanes.length)];
		StreetLocation location = new StreetLocation();
		location.lane = lane;
		float margin = 200f * getVectorScale();
		// The car starts 200 scaled units outside the street's x range: past x2 on a lane with
		// direction 1, otherwise before x1.
		location.x = lane.direction == 1 ? this.carStreet.x2 + margin : this.carStreet.x1 - margin;
		car.setStreetLocation(location);
		// The car's own disposal then removes it from the list, which frees a slot under MAX_CARS.
		car.onDisposed.add(this.onCarDisposed);
		this.cars.add(car);
		car.start();
		return car;
	}

	private StreetVehicle createRandomCar() {
		// A single roll picks the type: school bus 5%, taxi 15%, Ford Crown 10% (half of them
		// police), Mustang 35%, Pobeda 35%.
		double r = Math.random();
		StreetVehicle car;
		if (r < 0.05) {
			car = new SchoolBus(this.streetLife);
		} else if (r < 0.2) {
			car = new Taxi(this.streetLife);
		} else if (r < 0.3) {
			FordCrown crown = new FordCrown(this.streetLife);
			crown.police = Math.random() < 0.5;
			car = crown;
		} else if (r < 0.65) {
			car = new Mustang(this.streetLife);
		} else {
			car = new Pobeda(this.streetLife);
		}
		// The school bus and a taxi with its taxi flag set keep their own colour; every other car
		// gets one from COLORS.
		if (!(car instanceof SchoolBus) && !(car instanceof Taxi && ((Taxi) car).taxi)) {
			car.color1 = RandomUtil.pick(COLORS);
		}
		return car;
	}

	@Override
	protected void doDispose() {
		// The loop walks a copy and unsubscribes each car first, so onCarDisposed cannot change
		// the list while it is being walked.
		for (StreetVehicle car : new ArrayList<StreetVehicle>(this.cars)) {
			car.onDisposed.remove(this.onCarDisposed);
			car.dispose();
		}
		this.cars.clear();
		super.doDispose();
	}
}
