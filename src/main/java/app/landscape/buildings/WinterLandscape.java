/*
 * Assembles the winter valley scene. doInit creates the view, a season-book sprite tree that holds
 * every part, and a DynamicWindModel that parts such as FirTreesPart read through getWindModel.
 * Parts are added in a fixed sequence, each with a parallax distance, and many are flagged to show
 * snow in winter. The egg hunt is added only when the egg model is active, and the sound
 * controller only when the context has sound. Play changes and dispose go to both models.
 */
package app.landscape.buildings;

import app.landscape.LandscapePart;
import app.landscape.LandscapeView;
import rs.lib.mp.FloatRange;
import rs.lib.mp.strings.RandomUtil;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.ValleySoundController;

public class WinterLandscape extends Landscape {
	/**
	 * Created in doInit and shared by the fir trees and the sound controller; it is null again
	 * after dispose.
	 */
	private DynamicWindModel windModel;
	/**
	 * Stays null when the context has no sound, which is why each use checks it.
	 */
	private ValleySoundController soundController;

	public WinterLandscape() {
	}

	public DynamicWindModel getWindModel() {
		return windModel;
	}

	@Override
	protected void doDispose() {
		// Assumes doInit has run, since the wind model is created there.
		windModel.dispose();
		windModel = null;
		
		if (soundController != null) {
			soundController.dispose();
			soundController = null;
		}
		// The base dispose runs last, after this class has released its own models.
		super.doDispose();
	}

	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		// Land parallax distance is 1200. The parts below use 1000, 1200, 1500 or 2000.
		view.setParallaxDistanceToLand(1200);
		setView(view);

		SpriteTreeSeasonBook tree = new SpriteTreeSeasonBook("seasonBook");
		tree.setServerResidenceForNativeLandscape(this, 0);
		
		view.landPart.add(tree);
		
		// Built before the parts are added, with its context and play state matching the
		// landscape's at init.
		windModel = new DynamicWindModel();
		windModel.setContext(getContext());
		windModel.setPlay(isPlay());
		
		// Shared distance for the nearest foreground objects, front and stump.
		float distance = 50;

		StaticObjectPart woodFrontPart = new StaticObjectPart("front", distance);
		woodFrontPart.snowInWinter = true;
		woodFrontPart.setParallaxDistance(1000);
		tree.add(woodFrontPart);

		// FirTreesPart reaches the wind model by casting its landscape to WinterLandscape.
		FirTreesPart firs = new FirTreesPart();
		firs.setParallaxDistance(1000);
		tree.add(firs);

		StaticObjectPart stumpPart = new StaticObjectPart("stump", distance);
		stumpPart.snowInWinter = true;
		stumpPart.setParallaxDistance(1000);
		tree.add(stumpPart);
		
		StaticObjectPart hillLeftPart = new StaticObjectPart("hillLeft", 500);
		hillLeftPart.snowInWinter = true;
		hillLeftPart.setParallaxDistance(1200);
		tree.add(hillLeftPart);

		StaticObjectPart haystack1 = new StaticObjectPart("haystack1", 400);
		tree.add(haystack1);
		haystack1.setParallaxDistance(1200);

		StaticObjectPart haystack2 = new StaticObjectPart("haystack2", 400);
		tree.add(haystack2);
		haystack2.setParallaxDistance(1200);
		
		StaticObjectPart fencePart = new StaticObjectPart("fence", 350);
		tree.add(fencePart);
		fencePart.setParallaxDistance(1200);
		
		SheepPart sheep = new SheepPart();
		tree.add(sheep);
		sheep.setParallaxDistance(1500);

		StaticObjectPart barnBack = new StaticObjectPart("barn", 450);
		tree.add(barnBack);
		barnBack.setParallaxDistance(1200);

		WindmillPart windmill = new WindmillPart("windMill", 450);
		tree.add(windmill);
		windmill.setParallaxDistance(1200);

		StaticObjectPart bridge = new StaticObjectPart("bridge", 1500);
		bridge.snowInWinter = true;
		tree.add(bridge);
		bridge.setParallaxDistance(1200);
		
		StaticObjectPart bridgeShadow = new StaticObjectPart("bridgeShadow", 1500);
		bridgeShadow.snowInWinter = true;
		tree.add(bridgeShadow);
		bridgeShadow.setParallaxDistance(1200);
		
		RiverWaterPart river = new RiverWaterPart();
		tree.add(river);
		river.setParallaxDistance(1200);
		
		StaticObjectPart riverBushRight = new StaticObjectPart("riverBushRight", 400);
		riverBushRight.snowInWinter = true;
		riverBushRight.setParallaxDistance(1200);
		tree.add(riverBushRight);
		
		StaticObjectPart riverBushLeft = new StaticObjectPart("riverBushLeft", 1000);
		riverBushLeft.snowInWinter = true;
		riverBushLeft.setParallaxDistance(1200);
		tree.add(riverBushLeft);
		
		BirdsPart birds = new BirdsPart(500, "birds", "hillLeft");
		tree.add(birds);
		riverBushLeft.setParallaxDistance(1500);
		birds.setVectorHeight(500);

		StaticObjectPart hillRightPart = new StaticObjectPart("villageHill", 1500);
		hillRightPart.snowInWinter = true;
		hillRightPart.setParallaxDistance(1500);
		tree.add(hillRightPart);
		
		BuildingLightsPart buildingLights = new BuildingLightsPart("village");
		buildingLights.setParallaxDistance(1500);
		tree.add(buildingLights);
		
		StaticObjectPart hillRightFrontPart = new StaticObjectPart("woodland", 2000);
		hillRightFrontPart.snowInWinter = true;
		hillRightFrontPart.setParallaxDistance(1500);
		tree.add(hillRightFrontPart);
		
		StaticObjectPart hillLeft2Part = new StaticObjectPart("hillRight", 1000);
		hillLeft2Part.snowInWinter = true;
		hillLeft2Part.setParallaxDistance(1200);
		tree.add(hillLeft2Part);
		
		StaticObjectPart hillRight = new StaticObjectPart("hillRightFrontForest", 1000);
		hillRight.snowInWinter = true;
		hillRight.setParallaxDistance(1200);
		tree.add(hillRight);
		
		StaticObjectPart hillRightBackForest = new StaticObjectPart("hillRightBackForest", 1800);
		hillRightBackForest.snowInWinter = true;
		hillRightBackForest.setParallaxDistance(1200);
		tree.add(hillRightBackForest);

		FirRowPart firRow = new FirRowPart();
		firRow.setParallaxDistance(1200);
		tree.add(firRow);
		
		SnowmanPart snowman = new SnowmanPart("snowman");
		// The snowman at vector (250, 950) and the pumpkin at (240, 954) sit almost on the same
		// spot.
		snowman.vectorX = 250;
		snowman.vectorY = 950;
		snowman.setParallaxDistance(1000);
		tree.add(snowman);
		
		AirplanesPart airplanes = new AirplanesPart();
		airplanes.identityDistance = 1000;
		airplanes.identityScale = 0.1f;
		airplanes.yRange = new FloatRange(400, 820);
		airplanes.distanceRange = new FloatRange(350, 1100);
		tree.add(airplanes);

		BalloonsPart balloons = new BalloonsPart("balloons", "hillRight");
		// Fiesta balloons spawn with probability 0.4 between x 0 and 350, otherwise between 650
		// and 1280. Both ranges are multiplied by the view's vector scale, so no balloon starts
		// between 350 and 650.
		balloons.fiestaSpawnScreenXRandomizer = new BalloonsPart.FiestaSpawnScreenXRandomizer(balloons) {
			@Override
			public float randomize() {
				if (Math.random() < 0.4) return RandomUtil.getRandomFloat(  0, 350) * WinterLandscape.this.getView().getVectorScale();
				else return RandomUtil.getRandomFloat(650, 1280) * WinterLandscape.this.getView().getVectorScale();
			}
		};
		// Ground level 890 is in vector units and is scaled the same way as the spawn positions.
		balloons.setGroundLevel(890 * getView().getVectorScale());
		balloons.setParallaxDistance(1500);
		tree.add(balloons);
		
		LandscapePart mountains = new MountainRowPart();
		tree.add(mountains);
		mountains.setParallaxDistance(2000);

		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(50);
		pumpkin.setParallaxDistance(1000);
		pumpkin.x = 240;
		pumpkin.y = 954;
		pumpkin.scaleRadiusPercent = 0.1f;
		pumpkin.identityScale = 1f;
		tree.add(pumpkin);

		// EggHuntPart is only added to the tree when the egg model reports active.
		if (getContext().eggModel.getActive()) {
			tree.add(new EggHuntPart());
		}
		
		// Built only when the context has sound. It reads the same wind model and starts with the
		// landscape's current play state.
		if (getContext().sound != null) {
			soundController = new ValleySoundController(getContext(), windModel);
			soundController.setPlay(isPlay());
			soundController.start();
		}
	}

	@Override
	protected void doPlayChange(boolean play) {
		// The wind model exists after init, but the sound controller may be null, hence the check.
		windModel.setPlay(play);
		if (soundController != null) {
			soundController.setPlay(play);
		}
	}
}
