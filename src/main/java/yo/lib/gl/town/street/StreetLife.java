package yo.lib.gl.town.street;

import java.util.ArrayList;

import actor.Actor;
import app.landscape.LandscapePart;
import app.load.armature.ArmatureFactoryCollection;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.waitarea.WaitArea;

/**
 * The living street of a town landscape: the map of roads and intersections, the gates people
 * head for and the entrances they come from, benches and wait areas, and the actors on it. Once
 * attached it ticks with the landscape's timeline and the men controller keeps people coming.
 * Subclasses build the map in doStart (initMap) and may supply their own men, ghosts and
 * motorbikes controllers.
 */
public class StreetLife extends LandscapePart {
	public ArrayList<Road> roads = new ArrayList<Road>();
	public ArrayList<Road> streets = new ArrayList<Road>();
	public ArrayList<Intersection> intersections = new ArrayList<Intersection>();
	public ArrayList<WaitArea> waitAreas = new ArrayList<WaitArea>();
	public ArrayList<BenchPart> benches = new ArrayList<BenchPart>();
	public SpriteTree actorsSpriteTree;
	public ArmatureFactoryCollection armatureFactoryCollection;
	/** Depth where a creature's sounds play at full volume; farther ones sound quieter. */
	public float identityVolumeZ = Float.NaN;
	private final ArrayList<GateLocation> gates = new ArrayList<GateLocation>();
	private final ArrayList<StreetLocation> entrances = new ArrayList<StreetLocation>();
	private MenController menController;
	private GhostsController ghostsController;
	private MotorbikesController motorbikesController;
	private CreatureContext creatureContext;
	private boolean isTicking = false;

	private final LibEventListener<LibEvent> onTick = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			tick(getContext().timeline.deltaMs);
		}
	};

	public StreetLife(String path) {
		super(path);
	}

	public CreatureContext getCreatureContext() {
		if (this.creatureContext == null) {
			this.creatureContext = new CreatureContext(this);
		}
		return this.creatureContext;
	}

	public MenController getMenController() {
		if (this.menController == null) {
			this.menController = doCreateMenController();
		}
		return this.menController;
	}

	public GhostsController getGhostsController() {
		return this.ghostsController;
	}

	public MotorbikesController getMotorbikesController() {
		return this.motorbikesController;
	}

	public SpriteTree getActorsSpriteTree() {
		return this.actorsSpriteTree;
	}

	/**
	 * Sets the map: every road is a street of the router, joined at the intersections.
	 */
	public void initMap(Road[] roads, Intersection[] intersections) {
		this.streets.clear();
		for (Road road : roads) {
			this.streets.add(road);
		}
		getMenController().router.setMap(roads, intersections);
	}

	public ArrayList<GateLocation> getGates() {
		return this.gates;
	}

	public ArrayList<StreetLocation> getEntrances() {
		return this.entrances;
	}

	public void addGateLocation(GateLocation gate) {
		this.gates.add(gate);
	}

	public void removeGateLocation(GateLocation gate) {
		this.gates.remove(gate);
	}

	public void addEntranceLocation(StreetLocation location) {
		this.entrances.add(location);
	}

	/**
	 * A random gate that is not busy; with every gate busy, an end of a random street (null only
	 * without streets).
	 */
	public GateLocation randomiseGate() {
		ArrayList<GateLocation> free = new ArrayList<GateLocation>();
		for (GateLocation gate : this.gates) {
			if (!gate.isBusy()) {
				free.add(gate);
			}
		}
		if (free.isEmpty()) {
			if (this.streets.isEmpty()) {
				return null;
			}
			Road road = this.streets.get((int) (Math.random() * this.streets.size()));
			return getMenController().randomiseStreetEntrance(road, Math.random() < 0.5 ? 1 : 2);
		}
		return free.get((int) (Math.random() * free.size()));
	}

	public void addBench(BenchPart bench) {
		if (this.benches.contains(bench)) {
			return;
		}
		bench.streetLife = this;
		this.benches.add(bench);
	}

	public void removeBench(BenchPart bench) {
		this.benches.remove(bench);
	}

	public boolean haveBench(BenchPart bench) {
		return this.benches.contains(bench);
	}

	/**
	 * Puts an actor on the street; it sorts among the others by its depth.
	 */
	public void addActor(Actor actor) {
		getContainer().addChild(actor);
	}

	/**
	 * Removes everybody: the people in the wait areas, on the benches and walking.
	 */
	public void clear() {
		for (WaitArea area : this.waitAreas) {
			area.disposeAllMen();
		}
		ArrayList<DisplayObject> children = new ArrayList<DisplayObject>(getContainer().getChildren());
		for (DisplayObject child : children) {
			if (child instanceof Creature) {
				((Creature) child).dispose();
			}
		}
	}

	protected MenController doCreateMenController() {
		return new MenController(this);
	}

	protected GhostsController doCreateGhostsController() {
		return null;
	}

	protected MotorbikesController doCreateMotorbikesController() {
		return null;
	}

	@Override
	protected void doAfterAttach() {
		super.doAfterAttach();
		if (this.ghostsController == null) {
			this.ghostsController = doCreateGhostsController();
		}
		if (this.motorbikesController == null) {
			this.motorbikesController = doCreateMotorbikesController();
		}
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

	/**
	 * Frame step: newcomers, ghosts and motorbikes. Actors move by their own scripts.
	 */
	protected void tick(long ms) {
		if (!isPlay()) {
			return;
		}
		getMenController().tick(ms);
		GhostsController ghosts = this.ghostsController;
		if (ghosts != null) {
			ghosts.tick(ms);
		}
		MotorbikesController motorbikes = this.motorbikesController;
		if (motorbikes != null) {
			motorbikes.tick(ms);
		}
	}

	@Override
	protected void doDispose() {
		clear();
		for (WaitArea area : this.waitAreas) {
			area.dispose();
		}
		this.waitAreas.clear();
		if (this.menController != null) {
			this.menController.dispose();
			this.menController = null;
		}
		if (this.ghostsController != null) {
			this.ghostsController.dispose();
			this.ghostsController = null;
		}
		if (this.motorbikesController != null) {
			this.motorbikesController.dispose();
			this.motorbikesController = null;
		}
		this.gates.clear();
		this.entrances.clear();
		this.benches.clear();
		super.doDispose();
	}
}
