/*
 * Assembles the seaside landscape. doInit sets the climate and a parallax view, then fills one
 * sprite tree season book with mountains, front and back land, village, ships, seagulls,
 * airplanes, balloons, pumpkins and, when the color mapper is active, an egg hunt. When a location
 * context exists, it also starts a cricket sound handler. doPlayChange keeps that handler in step
 * with play state, and doDispose tears it down before the base dispose.
 */
package app.landscape.seaside;

import app.landscape.LandscapePart;
import app.landscape.LandscapeView;
import app.seaside.harbor.VillagePart;
import app.seaside.props.SeaLandscapePart;
import rs.lib.mp.FloatRange;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.mp.model.location.season.SeasonTransitions;

public class SeasideLandscape extends Landscape {

/**
 * Set in doInit; null before then.
 */
public SeaLandscapePart shipsPart;
private CricketSoundHandler soundHandler;

@Override
protected void doDispose() {
    if (soundHandler != null) {
        soundHandler.dispose();
        soundHandler = null;
    }
    super.doDispose();
}

@Override
protected void doInit() {

	setClimateId(SeasonTransitions.mediterranianClimate);
	LandscapeView view = new LandscapeView(this);

	view.setParallaxFocalLength(1);
	view.setParallaxDistanceToLand(200);

	setView(view);

	SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
	seasonBook.setServerResidenceForNativeLandscape(this, 0);
	view.landPart.add(seasonBook);

    seasonBook.add(new MountainsPart());
    seasonBook.add(new FrontLand());

	LandscapePart backLand = new BackLand();
	backLand.setParallaxDistance(300);
	seasonBook.add(backLand);

    LandscapePart village = new VillagePart();
    village.setParallaxDistance(500);
    seasonBook.add(village);

	SeaLandscapePart shipsPart = new SeaLandscapePart();
	seasonBook.add(shipsPart);
	this.shipsPart = shipsPart;

    BirdsPart birds = new BirdsPart(300, "birds", "sea_mc");
    birds.birdType = "seagull";
    seasonBook.add(birds);
    birds.setVectorHeight(20);

    AirplanesPart airplanes = new AirplanesPart();
    airplanes.yRange = new FloatRange(400, 750);
    airplanes.distanceRange = new FloatRange(1000, 2500);
    airplanes.identityDistance = 1000;
    airplanes.identityScale = 0.2f;
    airplanes.color = 0xffffff;
    seasonBook.add(airplanes);

    BalloonsPart balloons = new BalloonsPart("balloons", "backLand_mc");
    // The view is read here, so setView above must run first; its vector scale turns 855 into the
    // ground level used.
    balloons.setGroundLevel(855 * getView().getVectorScale());
    seasonBook.add(balloons);

    HalloweenPumpkinPart pumpkins = new HalloweenPumpkinPart(200);
    pumpkins.x = 677;
    pumpkins.y = 943;
    pumpkins.scaleRadiusPercent = 0.1f;
    pumpkins.identityScale = 0.75f;
    seasonBook.add(pumpkins);

    // The egg hunt is added only if the color mapper is active at init time; later changes do not
    // add or remove it.
    if (getContext().colorMapper.getActive()) {
        EggHuntPart eggs = new EggHuntPart();
        seasonBook.add(eggs);
    }

    if (getContext().locationContext != null) {
        soundHandler = new CricketSoundHandler(getContext());
        // Play state is applied before start, so the first sound update already uses it.
        soundHandler.setPlay(isPlay());
        soundHandler.start();
    }
}

@Override
protected void doPlayChange(boolean play) {
    if (soundHandler != null) {
        soundHandler.setPlay(play);
    }
}
}
