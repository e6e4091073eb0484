/*
 * Fills the meadow with a flock of 15 to 25 sheep, except in winter. doStart builds a
 * ScaleTransform projector from fixed vector y positions. Attach passes that projector, a randomly
 * chosen polygon area and an actor factory to a new SheepFlock, then populates it, and detach
 * disposes the flock. The flock and every sheep read the projector field, so it is set only if
 * doStart ran before attach.
 */
package app.landscape.buildings;

import app.landscape.LandscapePart;
import rs.lib.mp.Logger;
import app.geometry.PolygonBounds;
import lib.android.util.PathUtils;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.gl.ScaleTransform;
import rs.lib.mp.strings.RandomUtil;
import yo.lib.gl.effects.sheep.Sheep;
import yo.lib.gl.effects.sheep.SheepArea;
import yo.lib.gl.effects.sheep.SheepFlock;
import yo.lib.gl.stage.landscape.Landscape;

public class SheepPart extends LandscapePart {
	/**
	 * Flat x,y pairs in unscaled vector units: five vertices for the near area and three for the
	 * far one.
	 */
	private static final double[] sheepOutlineNear = new double[]{619.2, 910.2, 570.5, 934.65, 438.7, 915.2, 552.7, 884.7, 609.7, 875.2};
	private static final double[] sheepOutlineFar = new double[]{632.0, 859.5, 436.9, 908.25, 313.75, 872.0};

	private ScaleTransform projector;
	private SheepFlock flock;

	public SheepPart() {
		super("sheep");
	}

	@Override
	protected void doAttach() {
		// A second attach while a flock exists only logs a warning and keeps the existing flock.
		if (flock != null) {
			Logger.warn("myFlock is not null");
			return;
		}
		if (PathUtils.isEqual(this.context.getLocationInfo().getSeasonId(), "winter")) return; // winter -- no sheep

		// choose sheep area
		double[] outline = sheepOutlineNear;
		// On average, one attach in five uses the far area.
		if (Math.random() < 0.2) outline = sheepOutlineFar;
		PolygonBounds bounds = new PolygonBounds(outline);
		SheepArea area = new SheepArea();
		area.outline = bounds;

		DisplayObjectContainer container = this.getContainer();
		flock = new SheepFlock((Landscape) this.landscape, container, area);
		flock.actorFactory = new SheepActorFactory();
		flock.projector = projector;
		flock.vectorScale = this.getVectorScale();

		int count = RandomUtil.getRandomInt(15, 25);
		flock.populate(count);
	}

	@Override
	protected void doDetach() {
		if (flock == null) return;

		flock.dispose();
		flock = null;
	}

	@Override
	protected void doReflectParallax() {
		super.doReflectParallax();
	}

	@Override
	protected void doStart() {
		// create projector
		float fieldScale = this.getVectorScale();
		final ScaleTransform projector = this.projector = new ScaleTransform();
		// The three anchor rows and the scale value s1 are all multiplied by the vector scale, so
		// the projector works in scaled coordinates.
		float y0 = 600 * fieldScale;
		float y1 = 868 * fieldScale;
		float y2 = 910 * fieldScale;
		float s1 = 400 * fieldScale;
		projector.setFromPoints(y1, y0, y2, s1);
		projector.setCurrent(s1);
		projector.setScaleEnabled(false);
	}

	/**
	 * The factory builds each sheep from a fresh "SheepShape" sprite and gives it the part's
	 * current projector. It reads the field at creation time.
	 */
	private class SheepActorFactory implements SheepFlock.ActorFactory {
		@Override
		public Sheep create() {
			TextureSprite o = (TextureSprite)buildDobForKey("SheepShape");
			o.setFiltering(2);
			Sheep sheep = new Sheep(flock, getView(), o);
			sheep.setScale(1);
			sheep.setProjector(projector);
			return sheep;
		}
	}
}
