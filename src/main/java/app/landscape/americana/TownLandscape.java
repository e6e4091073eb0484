/*
 * Builds the Americana town landscape. doInit creates the view and projector, then a season book
 * holding the scenery layers, the street life with its traffic, holiday decorations and an
 * optional sound controller. Later play changes go to the wind model and the sound, and doDispose
 * releases both. setupScreenshot and setupVideoCapture clear the street life and stage a fixed
 * cast of vehicles, people and animals: static for a still image, or moving for a capture. The
 * public fields expose the street life, second line, traffic and balloons parts.
 */
package app.landscape.americana;

import dragonBones.Armature;
import dragonBones.animation.Animation;

import app.landscape.LandscapePart;
import app.landscape.LandscapeView;

import app.gl.landscapes.builtin.americana.secondline.SecondLinePart;
import app.gl.landscapes.builtin.americana.streetlife.StreetLifePart;
import app.town.scene.StreetTrafficController;

import yo.lib.gl.town.man.ManBody;

import rs.lib.mp.DirectionUtil;
import rs.lib.mp.FloatRange;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.gl.town.bike.Bike;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.car.FordCrown;
import yo.lib.gl.town.car.Mustang;
import yo.lib.gl.town.car.Pobeda;
import yo.lib.gl.town.car.SchoolBus;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.cat.CatBody;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.dog.DogBody;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.motorbike.Harley;
import yo.lib.gl.town.motorbike.Motorbike;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.MotorbikesController;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.gl.town.vehicle.StreetVehicle;
import yo.lib.sound.americana.AmericanaSoundController;

public class TownLandscape extends Landscape {
	private DynamicWindModel windModel;
	private AmericanaSoundController sound;
	public StreetTrafficController streetTraffic;
	public SecondLinePart secondLine;
	public StreetLifePart streetLife;
	public BalloonsPart balloons;

	public TownLandscape() {
	}

	protected void doDispose() {
		// windModel is created unconditionally in doInit, so it is disposed without a null check;
		// this expects doInit to have run.
		this.windModel.dispose();
		this.windModel = null;
		// The sound controller only exists when the context has sound
		if(this.sound != null) {
			this.sound.dispose();
			this.sound = null;
		}
		this.streetTraffic = null;
		this.secondLine = null;
		this.streetLife = null;
		super.doDispose();
	}

	protected void doInit() {
		LandscapeView landscapeView = new LandscapeView(this);
		// Every vector coordinate in this landscape is multiplied by this scale; for example, the
		// balloon ground level of 865 becomes about 922.7.
		landscapeView.setVectorScale(1.0666667F);
		landscapeView.setLandParallaxRadiusVector(40.0F, 20.0F);
		landscapeView.setParallaxFocalLength(1.0F);
		// 220 is also the parallax distance given to ground1 and streetLife below, and the depth
		// that ParallaxShiftProjector measures its extra shift from.
		landscapeView.setParallaxDistanceToLand(220.0F);
		this.setView(landscapeView);
		// The view must already be set, because the projector subscribes to the view's parallax
		// changes in its constructor.
		ParallaxShiftProjector projector = new ParallaxShiftProjector(this.getView());
		projector.setFromPoints(1121.0668F, 1170.1334F, 1280.0001F, 826.6667F);
		projector.setCurrent(810.6667F);
		projector.scale = 4.2322583F;
		// Scaling is switched off, but the 4.2322583 scale is still read below to derive the
		// pseudo Z of the new-year tree and the snowman.
		projector.setScaleEnabled(false);
		landscapeView.projector = projector;
		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		book.setServerResidenceForNativeLandscape(this, 0);
		landscapeView.landPart.add(book);
		// The wind model has to exist before the sound controller, which takes it as a constructor
		// argument.
		this.windModel = new DynamicWindModel();
		this.windModel.setContext(this.getContext());
		this.windModel.setPlay(this.isPlay());
		MountainsPart mountains = new MountainsPart();
		book.add(mountains);
		LandscapePart part = new DistantLayerPart();
		// Parallax distances shrink toward the viewer: 700 for the distant layer, 500 for the far
		// one, 275 for the second line and 220 for ground1 and the street. The middle and near
		// layers get none here.
		part.setParallaxDistance(700.0F);
		book.add(part);
		part = new FarLayerPart();
		part.setParallaxDistance(500.0F);
		book.add(part);
		book.add(new MiddleLayerPart());
		book.add(new NearLayerPart());
		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new FloatRange(500.0F, 850.0F);
		airplanes.distanceRange = new FloatRange(500.0F, 2500.0F);
		book.add(airplanes);
		this.balloons = new BalloonsPart("balloons", "trees");
		this.balloons.zRange = new FloatRange(350.0F, 1200.0F);
		// The ground level is in screen units, so the vector value 865 is multiplied by the view's
		// scale.
		this.balloons.setGroundLevel(865.0F * this.getView().getVectorScale());
		book.add(this.balloons);
		SecondLinePart secondLinePart = new SecondLinePart("secondLine");
		secondLinePart.setParallaxDistance(275.0F);
		book.add(secondLinePart);
		this.secondLine = secondLinePart;
		AirCoveredPart ground2 = new AirCoveredPart("ground2", 250.0F, 280.0F);
		ground2.snowInWinter = true;
		// ground2 sits inside the second-line part rather than directly in the book, unlike
		// ground1, which gets its own 220 distance.
		secondLinePart.add(ground2);
		AirCoveredPart ground1 = new AirCoveredPart("ground1", 150.0F, 250.0F);
		ground1.snowInWinter = true;
		ground1.setParallaxDistance(220.0F);
		book.add(ground1);
		StreetLifePart streetLifePart = new StreetLifePart("streetLife");
		streetLifePart.setParallaxDistance(220.0F);
		book.add(streetLifePart);
		this.streetLife = streetLifePart;
		// The casts expect StreetLifePart to hold a Street at mainRoads[1] and a CarStreet at
		// mainRoads[0]. The inline assignment stores the controller in streetTraffic as it is
		// added.
		streetLifePart.add(this.streetTraffic = new StreetTrafficController(streetLifePart, (Street)streetLifePart.mainRoads[1], (CarStreet)streetLifePart.mainRoads[0]));
		BirdsPart birdsPart = new BirdsPart(300.0F, "birds", "secondLine");
		birdsPart.setParallaxDistance(Float.NaN);
		birdsPart.birdType = "crow";
		book.add(birdsPart);
		birdsPart.setVectorHeight(150.0F);
		NewyearTreePart newyearTree = new NewyearTreePart(244.0F, "newyearTree", "shadow");
		newyearTree.vectorX = 578.0F;
		newyearTree.vectorY = 1135.0F;
		// 244 × 4.2322583 ≈ 1032.7; the snowman uses the same pseudo Z, so both decorations sit at
		// depth 244.
		newyearTree.setPseudoZ(244.0F * projector.scale);
		streetLifePart.add(newyearTree);
		SnowmanPart snowman = new SnowmanPart("snowman", "shadow");
		snowman.scale = 0.6F * this.getView().getVectorScale();
		snowman.vectorX = 450.0F;
		snowman.vectorY = 1130.0F;
		snowman.setPseudoZ(244.0F * projector.scale);
		snowman.setDistance(244.0F);
		streetLifePart.add(snowman);
		PumpkinPart pumpkin = new PumpkinPart();
		// The pumpkin part is always added, since it decides by itself when to show its pumpkins.
		streetLifePart.add(pumpkin);
		// The egg hunt is created only if the egg model is active at init; a later change does not
		// add or remove it.
		if(this.getContext().eggModel.getActive()) {
			EggHuntPart eggHunt = new EggHuntPart();
			book.add(eggHunt);
		}

		if(this.getContext().soundManager != null) {
			this.sound = new AmericanaSoundController(this.getContext(), this.windModel);
			// The controller starts in the current play state, so it matches the wind model set
			// above.
			this.sound.setPlay(this.isPlay());
			this.sound.start();
		}

	}

	/**
	 * Play state goes to the wind and, when present, the sound, so ambient motion and audio pause
	 * and resume together.
	 */
	protected void doPlayChange(boolean play) {
		this.windModel.setPlay(play);
		AmericanaSoundController sound = this.sound;
		if(sound != null) {
			sound.setPlay(play);
		}

	}

	/**
	 * Stages a still scene. It clears the street life and adds 15 men, then places vehicles, a
	 * cat, a man with a dog, a Harley with its driver, a cyclist and two seated cafe patrons at
	 * fixed positions. The callback runs synchronously once all are placed.
	 */
	public void setupScreenshot(String path, Runnable callback) {
		this.streetLife.clear();
		StreetLifePart life = this.streetLife;
		life.getMenController().populate(15);
		// Street 0 must be a CarStreet with at least two lanes; each x is a vector value times the
		// scale, so 180 becomes about 192.
		CarStreet street = (CarStreet)life.streets.get(0);
		StreetLocation busLocation = new StreetLocation();
		busLocation.lane = street.lanes[1];
		float vectorScale = this.getView().getVectorScale();
		busLocation.x = 180.0F * vectorScale;
		SchoolBus bus = new SchoolBus(life);
		bus.setStreetLocation(busLocation);
		StreetLocation pobedaLocation = new StreetLocation();
		pobedaLocation.lane = street.lanes[0];
		pobedaLocation.x = 520.0F * vectorScale;
		StreetVehicle pobeda = new Pobeda(life);
		pobeda.color1 = 5733283;
		pobeda.setStreetLocation(pobedaLocation);
		StreetLocation crownLocation = new StreetLocation();
		crownLocation.lane = street.lanes[0];
		crownLocation.x = 900.0F * vectorScale;
		FordCrown crown = new FordCrown(life);
		crown.police = true;
		crown.setStreetLocation(crownLocation);
		// The police car gets the context ticker and is set playing, so its beacon runs even
		// though the car is not started.
		crown.setTicker(this.getContext().ticker);
		crown.setPlay(true);
		crown.setBeaconOn(true);
		StreetLocation taxiLocation = new StreetLocation();
		taxiLocation.lane = street.lanes[1];
		taxiLocation.x = 1090.0F * vectorScale;
		Taxi taxi = new Taxi(life);
		taxi.taxi = false;
		taxi.color1 = 13727899;
		taxi.setStreetLocation(taxiLocation);
		street = (CarStreet)life.streets.get(3);
		street = (CarStreet)life.streets.get(3);
		StreetLocation mustangLocation = new StreetLocation();
		mustangLocation.lane = street.lanes[0];
		mustangLocation.x = 825.0F * vectorScale;
		StreetVehicle mustang = new Mustang(life);
		mustang.color1 = 6660951;
		mustang.setStreetLocation(mustangLocation);
		Cat cat = (Cat)ClassicCreatureFactory.create(life.getCreatureContext(), "cat");
		cat.vectorScale = 0.5F * vectorScale;
		cat.setDirection(1);
		Road catRoad = (Street)life.streets.get(1);
		CatBody catBody = cat.getCatBody();
		catBody.setStyle(CatBody.BLACK);
		catBody.selectArmature("Profile");
		cat.setWorldX(800.0F * vectorScale);
		cat.setWorldZ(catRoad.z2 - 0.0F * vectorScale);
		life.addActor(cat);
		MenController menController = life.getMenController();
		Man man = menController.getFactory().createMan("gentleman");
		ManBody manBody = man.getManBody();
		man.profileProjection = true;
		man.randomise();
		StreetLocation manLocation = new StreetLocation();
		Street manRoad = (Street)life.roads.get(1);
		manLocation.road = manRoad;
		manLocation.x = 380.0F * vectorScale;
		manLocation.z = manRoad.z2 - 0.0F * vectorScale;
		manLocation.direction = 2;
		man.selectStreetLocation(manLocation);
		// Stopping at "default" and then advancing by 800 freezes the gentleman in one fixed pose.
		Animation animation = manBody.getCurrentArmature().getAnimation();
		animation.gotoAndStop("default");
		animation.advanceTime(800L);
		Dog dog = (Dog)ClassicCreatureFactory.create(life.getCreatureContext(), "dog");
		DogBody dogBody = dog.getDogBody();
		dogBody.color = 0;
		dog.randomise();
		dogBody.selectArmature("Profile");
		float smallScale = vectorScale * 0.35F;
		dog.vectorScale = smallScale;
		// toSign gives the sign of the man's direction, so a man at x 400 facing the positive side
		// puts the dog at 420, just ahead of him.
		dog.setWorldX(man.getWorldX() + DirectionUtil.toSign(man.getDirection()) * 20.0F);
		dog.setWorldZ(man.getWorldZ());
		dog.setDirection(man.getDirection());
		dog.setSpeed(man.getSpeed());
		life.addActor(dog);
		Harley harley = new Harley(life);
		harley.randomise();
		Man driver = (Man)ClassicCreatureFactory.create(life.getCreatureContext(), "gentleman");
		driver.setInteractive(false);
		driver.canBeBig = false;
		// The rider has no projector and takes the bike's world Z, so he is drawn with the Harley.
		driver.setProjector(null);
		driver.setWorldZ(harley.getWorldZ());
		driver.role = Gentleman.BIKER;
		driver.randomise();
		Armature armature = driver.getBody().selectArmature("Sit");
		armature.getAnimation().gotoAndStop("harley_driver");
		// In the sitting armature the four right-side bones are hidden, leaving only the left
		// limbs drawn over the bike.
		armature.findBone("ShoulderRight").setVisible(false);
		armature.findBone("ForearmRight").setVisible(false);
		armature.findBone("ThighRight").setVisible(false);
		armature.findBone("LegRight").setVisible(false);
		harley.selectDriver(driver);
		street = (CarStreet)life.streets.get(0);
		StreetLocation harleyLocation = new StreetLocation();
		harleyLocation.lane = street.lanes[1];
		harleyLocation.x = 680.0F * vectorScale;
		harley.setStreetLocation(harleyLocation);
		Man cyclist = (Man)ClassicCreatureFactory.create(life.getCreatureContext(), "gentleman");
		cyclist.vectorScale = smallScale;
		cyclist.canBeBig = false;
		cyclist.randomise();
		cyclist.setDirection(1);
		// The bike is built from the "BikeSymbol" sprite in the actors' sprite tree and carries
		// the small-scaled cyclist.
		DisplayObjectContainer bikeSymbol = (DisplayObjectContainer)life.getActorsSpriteTree().buildDobForKey("BikeSymbol");
		Bike bike = new Bike(life.getActorsSpriteTree(), life.getView(), cyclist, bikeSymbol);
		bike.build();
		StreetLocation cyclistLocation = new StreetLocation();
		cyclistLocation.road = (Street)life.roads.get(4);
		cyclistLocation.x = 590.0F * vectorScale;
		cyclistLocation.z = cyclistLocation.road.z2 - 0.0F * vectorScale;
		life.addActor(cyclist);
		// The cyclist takes its z and x straight from the location; the location object itself is
		// not handed to the actor.
		cyclist.setWorldZ(cyclistLocation.z);
		cyclist.setWorldX(cyclistLocation.x);
		// The two entries read here are each filled with a seated man.
		CafeChairLocation[] chairPair = life.getCafe().getChairPair();
		menController.spawnManInChair(chairPair[0]);
		menController.spawnManInChair(chairPair[1]);
		callback.run();
	}

	/**
	 * Stages a moving scene for capture. It clears the street life, adds 10 men and cleans the
	 * particles, then starts vehicles at fixed lanes and positions. It also spawns two bikes, two
	 * dog walkers and two cats, and seats two cafe patrons.
	 */
	public void setupVideoCapture(String path) {
		this.streetLife.clear();
		StreetLifePart life = this.streetLife;
		life.getMenController().populate(10);
		life.getParticleManager().clean();
		CarStreet street = (CarStreet)life.streets.get(0);
		StreetLocation location = new StreetLocation();
		location.lane = street.lanes[1];
		float vectorScale = this.getView().getVectorScale();
		// A negative x starts the bus behind the street's origin, so it drives in as the capture
		// runs.
		location.x = -100.0F * vectorScale;
		SchoolBus bus = new SchoolBus(life);
		bus.setStreetLocation(location);
		bus.start();
		StreetLocation taxiLocation = new StreetLocation();
		taxiLocation.lane = street.lanes[1];
		taxiLocation.x = 890.0F * vectorScale;
		Taxi taxi = new Taxi(life);
		taxi.taxi = false;
		taxi.color1 = 13727899;
		taxi.setStreetLocation(taxiLocation);
		taxi.start();
		location = new StreetLocation();
		location.lane = street.lanes[0];
		location.x = 750.0F * vectorScale;
		Pobeda pobeda = new Pobeda(life);
		pobeda.color1 = 5733283;
		pobeda.setStreetLocation(location);
		pobeda.start();
		location = new StreetLocation();
		location.lane = street.lanes[0];
		location.x = 1490.0F * vectorScale;
		FordCrown crown = new FordCrown(life);
		crown.police = true;
		crown.setBeaconOn(true);
		crown.setStreetLocation(location);
		crown.setTicker(this.getContext().ticker);
		// With vector scale 1.0666667 this is about 0.2133. The police car and both Mustangs share
		// it, so they keep the same speed.
		float preferredVx = 200.0F * vectorScale / 1000.0F;
		crown.preferredVx = preferredVx;
		crown.start();
		street = (CarStreet)life.streets.get(3);
		location = new StreetLocation();
		location.lane = street.lanes[0];
		location.x = 800.0F * vectorScale;
		Mustang mustang = new Mustang(life);
		mustang.color1 = 6660951;
		mustang.preferredVx = preferredVx;
		mustang.setStreetLocation(location);
		mustang.start();
		street = (CarStreet)life.streets.get(3);
		location = new StreetLocation();
		location.lane = street.lanes[1];
		location.x = 100.0F * vectorScale;
		Mustang mustang2 = new Mustang(life);
		mustang2.color1 = 7891026;
		mustang2.preferredVx = preferredVx;
		mustang2.setStreetLocation(location);
		mustang2.start();
		MotorbikesController motorbikesController = life.getMotorbikesController();
		Motorbike motorbike = motorbikesController.randomise(MotorbikesController.HARLEY);
		street = (CarStreet)life.streets.get(0);
		location = new StreetLocation();
		location.lane = street.lanes[1];
		location.x = 80.0F * vectorScale;
		// The same formula with 350 gives about 0.3733, so the motorbike moves faster than the
		// cars.
		motorbike.preferredVx = 350.0F * vectorScale / 1000.0F;
		motorbike.setStreetLocation(location);
		motorbike.start();
		MenController menController = this.streetLife.getMenController();
		this.streetLife.getBikesController().spawn(false);
		this.streetLife.getBikesController().spawn(false);
		this.streetLife.getDogWalkersController().spawn(false);
		this.streetLife.getDogWalkersController().spawn(false);
		this.streetLife.getCatController().spawn(false);
		this.streetLife.getCatController().spawn(false);
		CafeChairLocation[] chairPair = this.streetLife.getCafe().getChairPair();
		menController.spawnManInChair(chairPair[0]);
		menController.spawnManInChair(chairPair[1]);
	}
}
