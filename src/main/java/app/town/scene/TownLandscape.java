package app.town.scene;

import app.landscape.LandscapeView;
import app.town.house.rooms.HouseRoomsPart;
import rs.lib.mp.gl.ScaleTransform;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.town.TownSoundController;

/**
 * The Town landscape: a second line of houses behind, and in front the street with the first
 * line of houses, their yards, fences, benches, postbox and the shop, where people come out of
 * their doors, walk the street, visit each other and sit on the benches.
 */
public class TownLandscape extends Landscape {
	/** Ground screen y (vector units) at the street's near edge and at the yard benches. */
	private static final float STREET_NEAR_Y = 1200.0F;
	private static final float BENCH_Y = 1101.0F;
	private static final float BENCH_Z = 930.0968F;
	/** Pseudo-z per unit of part distance: the first line (245) sorts behind the yards. */
	private static final float PIXELS_PER_METER = 4.2F;

	private DynamicWindModel windModel;
	private TownStreetLife streetLife;
	private TownSoundController soundController;
	public HouseOneGroup houseOne;
	public HouseTwoGroup houseTwo;
	public HouseThreeGroup houseThree;
	public HouseFourGroup houseFour;
	public ShopGroup shop;

	public TownLandscape() {
	}

	public final DynamicWindModel getWindModel() {
		return this.windModel;
	}

	public final TownStreetLife getStreetLife() {
		return this.streetLife;
	}

	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		view.setVectorScale(1.0666667F);
		view.setParallaxDistanceToLand(245.0F);
		this.setView(view);
		view.setProjector(createProjector(view.getVectorScale()));

		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		book.setServerResidenceForNativeLandscape(this, 0);
		view.landPart.add(book);

		this.windModel = new DynamicWindModel();
		this.windModel.setContext(this.getContext());
		this.windModel.setPlay(this.isPlay());

		book.add(new HouseRoomsPart("secondLineHouse"));

		TownStreetLife life = new TownStreetLife("streetLife");
		life.setParallaxDistance(245.0F);
		book.add(life);
		this.streetLife = life;

		// Groups live inside the street life so people sort among the fences and benches.
		this.houseOne = new HouseOneGroup();
		life.add(this.houseOne);
		this.houseTwo = new HouseTwoGroup(life);
		life.add(this.houseTwo);
		this.houseThree = new HouseThreeGroup(life);
		life.add(this.houseThree);
		this.houseFour = new HouseFourGroup();
		life.add(this.houseFour);
		this.shop = new ShopGroup();
		life.add(this.shop);

		// As the other landscapes: sound only when the context has a sound manager.
		if (this.getContext().soundManager != null) {
			this.soundController = new TownSoundController(this.getContext(), this.windModel);
			this.soundController.setPlay(this.isPlay());
			this.soundController.start();
		}
	}

	/**
	 * Depth z maps to ground screen y: the street's near edge to STREET_NEAR_Y and the yard
	 * benches to BENCH_Y (farther is higher); x is not scaled.
	 */
	static ScaleTransform createProjector(float vectorScale) {
		float z1 = TownStreetLife.STREET_Z1 * vectorScale;
		float z2 = BENCH_Z * vectorScale;
		float nearY = STREET_NEAR_Y * vectorScale;
		float farY = BENCH_Y * vectorScale;
		// y(z) = max * (1 - base / z), solved for the two depths
		float ratio = nearY / farY;
		float base = (ratio - 1.0F) / (ratio / z2 - 1.0F / z1);
		float max = nearY / (1.0F - base / z1);
		ScaleTransform projector = new ScaleTransform();
		projector.setBase(base);
		projector.setMax(max);
		projector.setCurrent(z1);
		projector.setScaleEnabled(false);
		projector.scale = PIXELS_PER_METER;
		return projector;
	}

	@Override
	protected void doPlayChange(boolean play) {
		this.windModel.setPlay(play);
		if (this.soundController != null) {
			this.soundController.setPlay(play);
		}
	}

	@Override
	protected void doDispose() {
		if (this.soundController != null) {
			this.soundController.dispose();
			this.soundController = null;
		}
		this.windModel.dispose();
		this.windModel = null;
		this.streetLife = null;
		super.doDispose();
	}
}
