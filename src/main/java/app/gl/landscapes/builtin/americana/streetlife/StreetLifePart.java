package app.gl.landscapes.builtin.americana.streetlife;

import rs.lib.mp.task.Task2;
import yo.lib.gl.stage.landscape.ParticleManager;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.Lane;
import yo.lib.gl.town.street.MotorbikesController;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;

/**
 * Street life of Americana. The map, near to far: the main car street (mainRoads[0], streets
 * index 0), the sidewalk along it (mainRoads[1], index 1), the far sidewalk (2), the far car
 * street (3) and the bike path (4). People walk the sidewalks and sit at the cafe, cyclists ride
 * the bike path, dogs are walked, cats stroll, motorbikes and cars drive.
 */
public class StreetLifePart extends StreetLife {
	public Road[] mainRoads;
	private final Road[] allRoads;
	private final Cafe cafe = new Cafe();
	private ClassicTownActorsPreloadTask actorsPreloadTask;
	private ParticleManager particleManager;
	private BikesController bikesController;
	private DogWalkersController dogWalkersController;
	private CatController catController;

	/**
	 * The map is laid out here in vector units, so the traffic controller can be built on
	 * mainRoads at once; doInit scales it to the landscape.
	 */
	public StreetLifePart(String path) {
		super(path);
		CarStreet mainStreet = new CarStreet(0f, 1200f, 1130f, 1170f);
		Street sidewalk = new Street(0f, 1200f, 1170f, 1190f);
		Street farSidewalk = new Street(0f, 1200f, 1000f, 1015f);
		CarStreet farStreet = new CarStreet(0f, 1200f, 1015f, 1040f);
		Street bikePath = new Street(0f, 1200f, 1190f, 1200f);
		this.mainRoads = new Road[] { mainStreet, sidewalk };
		this.allRoads = new Road[] { mainStreet, sidewalk, farSidewalk, farStreet, bikePath };
		for (Road road : this.allRoads) {
			this.roads.add(road);
			this.streets.add(road);
		}
		this.intersections.add(new Intersection(sidewalk, farSidewalk, 600f));
	}

	public Cafe getCafe() {
		return this.cafe;
	}

	public ParticleManager getParticleManager() {
		if (this.particleManager == null) {
			this.particleManager = new ParticleManager(getView());
		}
		return this.particleManager;
	}

	public BikesController getBikesController() {
		if (this.bikesController == null) {
			this.bikesController = new BikesController(this);
		}
		return this.bikesController;
	}

	public DogWalkersController getDogWalkersController() {
		if (this.dogWalkersController == null) {
			this.dogWalkersController = new DogWalkersController(this);
		}
		return this.dogWalkersController;
	}

	public CatController getCatController() {
		if (this.catController == null) {
			this.catController = new CatController(this);
		}
		return this.catController;
	}

	/**
	 * Scales the map from vector units to the landscape and lays it out.
	 */
	@Override
	protected void doInit() {
		super.doInit();
		float s = getVectorScale();
		for (Road road : this.allRoads) {
			road.x1 *= s;
			road.x2 *= s;
			road.z1 *= s;
			road.z2 *= s;
			if (road instanceof CarStreet) {
				for (Lane lane : ((CarStreet) road).lanes) {
					lane.z *= s;
				}
			}
		}
		for (Intersection intersection : this.intersections) {
			intersection.x *= s;
		}
		initMap(this.allRoads, this.intersections.toArray(new Intersection[0]));
		Road sidewalk = this.mainRoads[1];
		this.identityVolumeZ = sidewalk.z2;
		this.cafe.addTable(new CafeChairLocation(300f * s, sidewalk.z1, 1120f * s), new CafeChairLocation(340f * s, sidewalk.z1, 1120f * s));
		this.cafe.addTable(new CafeChairLocation(420f * s, sidewalk.z1, 1120f * s), new CafeChairLocation(460f * s, sidewalk.z1, 1120f * s));
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		ClassicTownActorsPreloadTask task = new ClassicTownActorsPreloadTask(getContext());
		this.actorsPreloadTask = task;
		return task;
	}

	@Override
	protected void doStart() {
		ClassicTownActorsPreloadTask task = this.actorsPreloadTask;
		if (task != null) {
			this.actorsSpriteTree = task.spriteTree;
			this.armatureFactoryCollection = task.armatureFactoryCollection;
		}
		super.doStart();
	}

	@Override
	protected MotorbikesController doCreateMotorbikesController() {
		return new MotorbikesController(this);
	}

	@Override
	protected void tick(long ms) {
		super.tick(ms);
		if (!isPlay()) {
			return;
		}
		getBikesController().tick(ms);
		getDogWalkersController().tick(ms);
		getCatController().tick(ms);
	}

	@Override
	protected void doDispose() {
		if (this.particleManager != null) {
			this.particleManager.dispose();
			this.particleManager = null;
		}
		super.doDispose();
	}
}
