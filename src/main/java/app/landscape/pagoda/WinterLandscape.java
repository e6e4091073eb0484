/*
 * Assembles the winter pagoda landscape. doInit builds a view with a skyline and a season-book
 * tree. It then adds scenery clips, pond water, birds, horses, airplanes, balloons, a snowman, a
 * pumpkin and, while eggs are active, an egg part, each at its own parallax distance. A wind model
 * shared with the sound controller is created there; play changes are forwarded to both, and
 * dispose tears both down. The sound controller exists only when the context has a sound manager,
 * so each later use checks it for null.
 */
package app.landscape.pagoda;

import java.util.ArrayList;

import rs.lib.mp.FloatRange;
import rs.lib.mp.display.PointF;

import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;
import yo.lib.gl.stage.util.DynamicWindModel;

import n.e.j.b.c.egg.EggModel;
import app.landscape.LandscapePart;
import app.landscape.LandscapeView;
import app.landscape.Polyline;
import app.scenery.exterior.Mountains;
import app.scenery.house.House;
import app.scenery.pine.PineTree;

public class WinterLandscape extends Landscape {
	
	/**
	 * Created in doInit; doDispose and doPlayChange dereference it, so both rely on doInit having
	 * run.
	 */
	private DynamicWindModel windModel;
	public PineTree pineTree;
	/**
	 * Null when the context has no sound manager.
	 */
	private LandscapeSoundController soundController;
	
	public WinterLandscape() {
		
	}
	
	/**
	 * A single walking area, entered only from the left, spans x 0 to 500 at y 825, the same
	 * ground level the balloons use.
	 */
	private void addHorses(LandscapePart landscape) {
		WalkingHorsesPart horses = new WalkingHorsesPart("horse_mc", "bridge_mc");
		
		ArrayList<HorseWalkingArea> areas = new ArrayList();
		HorseWalkingArea area = new HorseWalkingArea();
		area.leftEntrance = true;
		area.rightEntrance = false;
		area.leftBorder = 0;
		area.rightBorder = 500;
		area.y = 825;
		areas.add(area);
		horses.areas = areas;
		horses.setDistance(600);
		horses.setParallaxDistance(600);
		horses.distanceScale = 1.2f;
		landscape.add(horses);
	}
	
	public DynamicWindModel getWindModel () {
		return windModel;
	}

	@Override
	protected void doDispose() {
		// The wind model is disposed before the sound controller that was given it is released.
		windModel.dispose();
		windModel = null;
		if (soundController != null) {
			soundController.release();
		}
		super.doDispose();
	}
	
	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		view.setParallaxDistanceToLand(200);
		setView(view);
		
		// Horizon polyline in vector coordinates, running from y 745 at the left edge to y 726 at
		// x 960.
		view.setSkyLine(new Polyline(
		  new PointF[] {
		  	new PointF(0, 745), new PointF(105, 745), new PointF(230, 680), new PointF(320, 680), new PointF(480, 760), new PointF(630, 730), new PointF(710, 740), new PointF(770, 690), new PointF(960, 726)
		  }
		));
		SpriteTreeSeasonBook tree = new SpriteTreeSeasonBook("seasonBook");
		tree.setServerResidenceForNativeLandscape(this, 0);
		view.landPart.add(tree);
		
		// Must exist before the sound controller, which is handed this model at the end of doInit.
		windModel = new DynamicWindModel();
		windModel.setContext(getContext());
		windModel.setPlay(isPlay());

		tree.add(new ForegroundStonesPart());
		tree.add(new Mountains());
		LandscapePart part = new House();
		part.setParallaxDistance(400);
		tree.add(part);
		
		pineTree = new PineTree();
		pineTree.setParallaxDistance(400);
		tree.add(pineTree);

		StaticObjectPart staticObjectPart = new StaticObjectPart("farForest_mc", 800);
		staticObjectPart.setParallaxDistance(600);
		staticObjectPart.snowInWinter = true;
		tree.add(staticObjectPart);

		staticObjectPart = new StaticObjectPart("farField_mc", 800);
		staticObjectPart.setParallaxDistance(600);
		staticObjectPart.snowInWinter = true;
		tree.add(staticObjectPart);
		
		staticObjectPart = new StaticObjectPart("farRightForest_mc", 800);
		staticObjectPart.setParallaxDistance(600);
		staticObjectPart.snowInWinter = true;
		tree.add(staticObjectPart);

		staticObjectPart = new StaticObjectPart("centerGround_mc", 600);
		staticObjectPart.setParallaxDistance(600);
		staticObjectPart.snowInWinter = true;
		tree.add(staticObjectPart);

		part = new StaticObjectPart("smallTrees_mc", 600);
		part.setParallaxDistance(400);
		tree.add(part);

		part = new StaticObjectPart("pagoda_mc", 600);
		part.setParallaxDistance(400);
		tree.add(part);
		
		part = new StaticObjectPart("bridgeReflection_mc", 400);
		part.setParallaxDistance(400);
		tree.add(part);
		
		part = new StaticObjectPart("leftWaterStones_mc", 400);
		part.setParallaxDistance(400);
		tree.add(part);

		// Must be added before StoneEggPart, which finds this clip by name when it attaches.
		part = new StaticObjectPart("rightWaterStones_mc", 400);
		part.setParallaxDistance(400);
		tree.add(part);
		
		part = new StaticObjectPart("piles_mc", 400);
		part.setParallaxDistance(400);
		tree.add(part);
		
		part = new StaticObjectPart("bridge_mc", 400);
		part.setParallaxDistance(400);
		tree.add(part);
		
		part = new PondWaterPart();
		part.setParallaxDistance(400);
		tree.add(part);

		AirCoveredPart foregroundPart = new AirCoveredPart("rightGround_mc", 400, 600);
		foregroundPart.setParallaxDistance(400);
		foregroundPart.snowInWinter = true;
		tree.add(foregroundPart);
		
		BirdsPart birds = new BirdsPart(300, "birds_mc", "bridge_mc");
		birds.setParallaxDistance(600);
		tree.add(birds);
		birds.setVectorHeight(150);
		
		AirplanesPart airplanesPart = new AirplanesPart();
		airplanesPart.yRange = new FloatRange(400, 700);
		airplanesPart.distanceRange = new FloatRange(1000, 2500);
		tree.add(airplanesPart);
		
		BalloonsPart balloonsPart = new BalloonsPart("balloons", "farForest_mc");
		// 825 is the horses' walking-area y in vector units, converted here to view units.
		balloonsPart.setGroundLevel(825 * getView().getVectorScale());
		tree.add(balloonsPart);

		SnowmanPart snowmanPart = new SnowmanPart("snowman");
		snowmanPart.vectorX = 720;
		snowmanPart.vectorY = 850;
		tree.add(snowmanPart);
		snowmanPart.setParallaxDistance(600);
		
		addHorses(tree);
		
		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(260);
		pumpkin.x = 920;
		pumpkin.y = 930;
		pumpkin.scaleRadiusPercent = 0.1f;
		pumpkin.identityScale = 1;
		tree.add(pumpkin);
		
		EggModel eggModel = getContext().eggModel;
		if (eggModel.getActive()) {
			StoneEggPart eggPart = new StoneEggPart();
			tree.add(eggPart);
		}
				
		// Sound is optional; setPlay runs before start so the context already holds the play state
		// at the first update.
		if (getContext().soundManager != null) {
			soundController = new LandscapeSoundController(getContext(), windModel);
			soundController.setPlay(isPlay());
			soundController.start();
		}

	}
	
	@Override
	protected void doPlayChange(boolean play) {
		// Forwards the new play state; the wind model is expected to be present, while the sound
		// controller may be null.
		windModel.setPlay(play);
		if (soundController != null) {
			soundController.setPlay(play);
		}
	}
}
