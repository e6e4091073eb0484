package yo.lib.gl.town.street;

import java.util.ArrayList;

import actor.ActorNode;
import rs.lib.mp.event.LibEventListener;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.waitarea.WaitArea;
import yo.lib.gl.town.waitarea.WaitAreaLocation;

/**
 * Keeps people coming and going on the streets: every few seconds, while fewer than the crowd
 * the time of day allows are about, a new person comes out of a door or walks in from a street
 * end, heading for a random gate (a door, a yard, the other street end).
 */
public class MenController {
	public final StreetLife streetLife;
	public final ClassicManFactory factory;
	public final Router router = new Router();
	public final MenDensityController densityController;
	/** Daytime crowd. */
	public int maxMenCount = 10;
	/** Mean time between two newcomers, ms. */
	public long spawnIntervalMs = 5000;
	private long spawnTimer = 0;
	private final ArrayList<Man> men = new ArrayList<Man>();

	private final LibEventListener<ActorNode> onManDisposed = new LibEventListener<ActorNode>() {
		@Override
		public void onEvent(ActorNode e) {
			MenController.this.men.remove(e.actor);
		}
	};

	public MenController(StreetLife streetLife) {
		this.streetLife = streetLife;
		this.factory = new ClassicManFactory(streetLife.getCreatureContext());
		this.densityController = new MenDensityController(streetLife.getContext());
	}

	public ClassicManFactory getFactory() {
		return this.factory;
	}

	public Router getRouter() {
		return this.router;
	}

	public int getMenCount() {
		return this.men.size();
	}

	/**
	 * A random person, randomised for the weather and put on the street life's stage.
	 */
	public Man createRandomMan() {
		Man man = this.factory.createRandomMan();
		man.randomise();
		addMan(man);
		return man;
	}

	public void addMan(Man man) {
		this.men.add(man);
		man.onDisposed.add(this.onManDisposed);
		this.streetLife.addActor(man);
	}

	public ArrayList<StreetLocation> randomiseRoute(StreetLocation start, StreetLocation finish) {
		return this.router.buildRoute(start, finish);
	}

	/**
	 * A gate just off the given end of the road (1 the x1 end, 2 the x2 end) at a random depth;
	 * walkers leave the scene there.
	 */
	public GateLocation randomiseStreetEntrance(Road road, int end) {
		GateLocation gate = new GateLocation();
		gate.id = "streetEnd" + end;
		gate.road = road;
		float margin = 30f * this.streetLife.getVectorScale();
		gate.x = end == 1 ? road.x1 - margin : road.x2 + margin;
		gate.z = road.randomiseZ();
		gate.direction = end == 1 ? 2 : 1;
		return gate;
	}

	/**
	 * A destination for the man other than the given gate: a free registered gate, or (always when
	 * there is none, else half the time) a street end.
	 */
	public StreetLocation randomiseRouteFinish(Man man, GateLocation exclude) {
		ArrayList<GateLocation> candidates = new ArrayList<GateLocation>();
		for (GateLocation gate : this.streetLife.getGates()) {
			if (gate != exclude && !gate.isBusy()) {
				candidates.add(gate);
			}
		}
		ArrayList<Road> streets = this.streetLife.streets;
		if (!streets.isEmpty() && (candidates.isEmpty() || Math.random() < 0.5)) {
			Road road = man.road != null && streets.contains(man.road) ? man.road : streets.get((int) (Math.random() * streets.size()));
			return randomiseStreetEntrance(road, Math.random() < 0.5 ? 1 : 2);
		}
		if (candidates.isEmpty()) {
			return exclude;
		}
		return candidates.get((int) (Math.random() * candidates.size()));
	}

	/**
	 * Sends the man from where he is (location from) to a random destination.
	 */
	public void sendToRandomGate(Man man, StreetLocation from) {
		GateLocation exclude = from instanceof GateLocation ? (GateLocation) from : null;
		StreetLocation finish = randomiseRouteFinish(man, exclude);
		StreetLocation start = new StreetLocation();
		start.x = man.getWorldX();
		start.z = man.getWorldZ();
		start.road = man.road;
		if (start.road == null && !this.streetLife.streets.isEmpty()) {
			// off the map: step onto the nearest street first
			Road street = this.streetLife.streets.get(0);
			start.road = street;
			ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
			route.add(start);
			StreetLocation onStreet = new StreetLocation(man.getWorldX(), street.randomiseZ(), street);
			this.router.buildRoute(onStreet, finish, route);
			ManRouteScript script = new ManRouteScript(man, route);
			script.startFromCurrentLocation = true;
			man.runScript(script);
			return;
		}
		ManRouteScript script = new ManRouteScript(man, this.router.buildRoute(start, finish));
		script.startFromCurrentLocation = true;
		man.runScript(script);
	}

	/**
	 * Fills the wait areas with standing people, more in the day, up to their saturation.
	 */
	public void populateWaitAreas() {
		if (this.streetLife.armatureFactoryCollection == null) {
			return;
		}
		float density = this.densityController.getDensity();
		for (WaitArea area : this.streetLife.waitAreas) {
			int n = (int) (area.maxSaturation * density * (0.5f + 0.5f * Math.random()));
			for (int i = 0; i < n; i++) {
				WaitAreaLocation location = area.randomizeSpawnLocation();
				location.direction = Math.random() < 0.5 ? 1 : 2;
				Man man = createRandomMan();
				man.selectStreetLocation(location);
				man.stand();
				area.add(man);
			}
		}
	}

	/**
	 * Puts count people at random places of the streets, each already walking to a random
	 * destination.
	 */
	public void populate(int count) {
		ArrayList<Road> streets = this.streetLife.streets;
		if (streets.isEmpty()) {
			return;
		}
		for (int i = 0; i < count; i++) {
			Road road = streets.get((int) (Math.random() * streets.size()));
			Man man = createRandomMan();
			StreetLocation start = new StreetLocation();
			start.road = road;
			start.x = (float) (road.x1 + Math.random() * (road.x2 - road.x1));
			start.z = road.randomiseZ();
			man.selectStreetLocation(start);
			sendToRandomGate(man, start);
		}
	}

	/**
	 * A random guest sits down in the cafe chair at once.
	 */
	public Man spawnManInChair(CafeChairLocation chair) {
		Man man = createRandomMan();
		man.setWorldX(chair.x);
		man.setWorldZ(chair.z);
		man.sitDown(chair.seatScreenY);
		chair.man = man;
		return man;
	}

	/**
	 * One newcomer: out of a random entrance door, or in from a street end.
	 */
	public Man spawn() {
		ArrayList<StreetLocation> entrances = this.streetLife.getEntrances();
		ArrayList<Road> streets = this.streetLife.streets;
		StreetLocation entrance;
		if (!entrances.isEmpty() && (streets.isEmpty() || Math.random() < 0.5)) {
			entrance = entrances.get((int) (Math.random() * entrances.size()));
		} else if (!streets.isEmpty()) {
			Road road = streets.get((int) (Math.random() * streets.size()));
			entrance = randomiseStreetEntrance(road, Math.random() < 0.5 ? 1 : 2);
		} else {
			return null;
		}
		if (entrance instanceof GateLocation && ((GateLocation) entrance).isBusy()) {
			return null;
		}
		Man man = createRandomMan();
		if (entrance instanceof DoorLocation) {
			((DoorLocation) entrance).spawn(man);
			return man;
		}
		man.selectStreetLocation(entrance);
		StreetLocation finish = randomiseRouteFinish(man, entrance instanceof GateLocation ? (GateLocation) entrance : null);
		ArrayList<StreetLocation> route = this.router.buildRoute(entrance, finish);
		man.runScript(new ManRouteScript(man, route));
		return man;
	}

	/**
	 * Counts down to the next newcomer; he comes only while the crowd is below what the time of
	 * day allows.
	 */
	public void tick(long ms) {
		if (this.streetLife.armatureFactoryCollection == null) {
			return;
		}
		this.spawnTimer -= ms;
		if (this.spawnTimer > 0) {
			return;
		}
		this.spawnTimer = (long) (this.spawnIntervalMs * (0.5 + Math.random()));
		float allowed = this.maxMenCount * this.densityController.getDensity();
		if (this.men.size() < allowed) {
			spawn();
		}
	}

	public void dispose() {
		for (Man man : new ArrayList<Man>(this.men)) {
			man.onDisposed.remove(this.onManDisposed);
		}
		this.men.clear();
	}
}
