/*
 * Builds the airport scene on init: a view with a stepped skyline polyline, then a season book
 * holding ground, trees, signs, beacons, lanterns, poles, wind sock, terminal, plane scene, birds
 * and pumpkin parts, each at its own parallax distance. The plane scene controller is kept in a
 * field so getScene, setupScreenshot and setupVideoCapture can reach its plane traffic after init.
 * An ambient sound loop exists only when the context has a location context. It follows the
 * landscape's play state and is released on dispose.
 */
package app.landscape.airport;

import app.main.landscapes.builtin.airport.extra.ExtraPart;
import app.airport.planes.PlanePart;
import app.airport.planes.PlaneTraffic;
import app.airport.planes.SceneController;
import landscape.terminal.TerminalPart;
import app.landscape.LandscapePart;
import app.landscape.LandscapeView;
import app.landscape.Polyline;

import actor.Actor;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.PointF;

import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class AirportLandscape extends Landscape {

	/**
	 * Created in doInit; the three plane-traffic accessors rely on doInit having run first.
	 */
	private SceneController scene;
	/**
	 * Null when the context had no location context at init, or after dispose; each use checks for
	 * null.
	 */
	private AmbientSound sound;

	public PlaneTraffic getScene() {
		return scene.getPlaneTraffic();
	}

	@Override
	protected void doDispose() {
		if (sound != null) {
			sound.dispose();
			// Cleared so a later play change does not reach a disposed sound.
			sound = null;
		}
		super.doDispose();
	}

	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		view.setParallaxDistanceToLand(200);
		setView(view);

		// Points run left to right from x 0 to 960 while y steps between 620 and 810; consecutive
		// points with the same x make vertical edges, e.g. (150, 680) to (150, 760).
		Polyline landLine = new Polyline(new PointF[]{
				new PointF(0, 680),
				new PointF(150, 680),
				new PointF(150, 760),
				new PointF(225, 760),
				new PointF(225, 620),
				new PointF(328, 620),
				new PointF(328, 730),
				new PointF(390, 730),
				new PointF(460, 740),
				new PointF(460, 780),
				new PointF(520, 780),
				new PointF(520, 700),
				new PointF(640, 700),
				new PointF(640, 770),
				new PointF(690, 770),
				new PointF(690, 670),
				new PointF(757, 670),
				new PointF(757, 800),
				new PointF(757, 810),
				new PointF(960, 810)
		});
		view.setSkyLine(landLine);

		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		book.setServerResidenceForNativeLandscape(this, 0);
		view.landPart.add(book);

		// Ground layer at distance 200 that gets snow in winter; the birds part below refers to
		// the same ground_mc symbol.
		AirCoveredPart asphaltPart = new AirCoveredPart("ground_mc", 10, 250);
		asphaltPart.snowInWinter = true;
		book.add(asphaltPart);
		asphaltPart.setParallaxDistance(200);

		StaticObjectPart treesPart = new StaticObjectPart("trees_mc", 400);
		treesPart.setParallaxDistance(400);
		book.add(treesPart);

		LandscapePart signsPart = new SignsPart();
		signsPart.setParallaxDistance(200);
		book.add(signsPart);

		LandscapePart beaconsPart = new BeaconsPart();
		beaconsPart.setParallaxDistance(200);
		book.add(beaconsPart);

		LandscapePart lanternsPart = new LanternsPart();
		lanternsPart.setParallaxDistance(250);
		book.add(lanternsPart);

		LandscapePart polesPart = new PolesPart();
		polesPart.setParallaxDistance(250);
		book.add(polesPart);

		LandscapePart windSockPart = new WindSockPart();
		windSockPart.setParallaxDistance(200);
		book.add(windSockPart);

		book.add(new ExtraPart());

		LandscapePart terminalPart = new TerminalPart();
		terminalPart.setParallaxDistance(280);
		book.add(terminalPart);

		// Kept in a field as well as added to the book, so the plane traffic stays reachable after
		// init.
		scene = new SceneController();
		scene.setParallaxDistance(250);
		book.add(scene);

		BirdsPart birdsPart = new BirdsPart(300, "birds", "ground_mc");
		birdsPart.setParallaxDistance(300);
		book.add(birdsPart);
		birdsPart.setVectorHeight(1000);

		HalloweenPumpkinPart pumpkinPart = new HalloweenPumpkinPart(200);
		pumpkinPart.x = 310;
		pumpkinPart.y = 940;
		pumpkinPart.scaleRadiusPercent = 0.1f;
		pumpkinPart.identityScale = 1;
		book.add(pumpkinPart);

		// The egg-hunt part is added only when the context's colorMapper reports active.
		if (getContext().colorMapper.getActive()) {
			book.add(new EggHuntPart());
		}

		if (getContext().locationContext != null) {
			sound = new AmbientSound(getContext());
			// The play flag is set before start, so the first ambient update already uses the
			// current play state.
			sound.setPlay(isPlay());
			sound.start();
		}
	}

	@Override
	protected void doPlayChange(boolean play) {
		if (sound != null) {
			sound.setPlay(play);
		}
	}

	@Override
	public void setupScreenshot(String pattern, Runnable runnable) {
        // Places one skinned plane in the take-off container at a fixed pose, shows its top light
        // at half alpha, then runs the callback.
        PlaneTraffic traffic = scene.getPlaneTraffic();

        PlanePart plane = traffic.createSkinPlane(traffic.getTakeOffContainer(), "elParaguas");
		plane.updateLight();
		plane.getActor().setFlipX(true);
		plane.flipSkin();

        Actor actor = plane.getActor();
        actor.name = "screenshot-plane";
		float vectorScale = getView().getVectorScale();
		// Example: with a view 1000 wide and vector scale 2, the plane sits at x = 500 + 100 = 600
		// and y = -400; the rotation is 10 degrees converted to radians.
		actor.setWorldX(getView().getWidth() / 2 + 50 * vectorScale);
		actor.setWorldY(-200 * vectorScale);
		actor.setRotation(10 * (float)Math.PI/180);
        actor.setScaleX(-1);
		DisplayObject topLight = actor.getContainer().getChildByNameOrNull("topLight_mc");
		topLight.setVisible(true);
		topLight.setAlpha(0.5f);

		runnable.run();
	}

	@Override
	public void setupVideoCapture(String pattern) {
		// Starts one taxi flight from the plane traffic; the pattern argument is not used.
		scene.getPlaneTraffic().launchTaxiFlight();
	}
}
