package app.town.scene;

import rs.lib.mp.task.Task2;
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;

/**
 * Street life of the Town: one street running across the scene in front of the first line of
 * houses, with the houses' yards, gates, doors and benches wired in by their groups.
 */
public class TownStreetLife extends StreetLife {
	/** Street depth band, vector units (near edge, far edge by the fences). */
	public static final float STREET_Z1 = 800.0F;
	public static final float STREET_Z2 = 840.0F;

	private ClassicTownActorsPreloadTask actorsPreloadTask;
	public Street street;

	public TownStreetLife(String path) {
		super(path);
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		ClassicTownActorsPreloadTask task = new ClassicTownActorsPreloadTask(this.getContext());
		this.actorsPreloadTask = task;
		return task;
	}

	/**
	 * Takes the preloaded actors' art, then lays the street; the house groups (children) read it
	 * when they start.
	 */
	@Override
	protected void doStart() {
		ClassicTownActorsPreloadTask task = this.actorsPreloadTask;
		if (task != null) {
			this.actorsSpriteTree = task.spriteTree;
			this.armatureFactoryCollection = task.armatureFactoryCollection;
		}
		Street street = getStreet();
		this.roads.clear();
		this.roads.add(street);
		initMap(new Road[] { street }, new Intersection[0]);
		this.identityVolumeZ = street.z2;
		// The yard groups start after this part and read the street then.
		for (app.landscape.LandscapePart child : this.children) {
			if (child instanceof HouseTwoGroup) {
				((HouseTwoGroup) child).street = street;
			} else if (child instanceof HouseThreeGroup) {
				((HouseThreeGroup) child).street = street;
			}
		}
		super.doStart();
	}

	/**
	 * The street, made on first use so the house groups can be given it before start.
	 */
	public Street getStreet() {
		if (this.street == null) {
			float vectorScale = getVectorScale();
			this.street = new Street(0.0F, 1200.0F * vectorScale, STREET_Z1 * vectorScale, STREET_Z2 * vectorScale);
		}
		return this.street;
	}
}
