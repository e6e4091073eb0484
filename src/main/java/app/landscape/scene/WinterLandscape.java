/*
 * Assembles a landscape scene in doInit. It sets up a LandscapeView with fixed parallax settings
 * and a season book holding hills, crows, balloons, ground, a tree, a house, fences, a pond and
 * airplanes. A burdock foreground is added beside the book on the land part, and both carry the
 * debug season id "summer". doInit also creates a DynamicWindModel bound to the landscape context
 * and play state; doPlayChange forwards play changes to it and doDispose disposes it. Both throw
 * an uninitialized-property exception if they run before doInit has set the wind model.
 */
package app.landscape.scene;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.landscape.LandscapeView;
import app.landscape.ambient.IndoorLightsPart;

import rs.lib.mp.FloatRange;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.util.DynamicWindModel;

public final class WinterLandscape extends Landscape {
    public static final Companion Companion = new Companion(null);
    /**
     * Both public fields are filled in doInit; their setters reject null.
     */
    public BalloonsPart balloons;
    public FlowerForegroundPart flowerForeground;
    private DynamicWindModel windModel;

    public final void setBalloons(BalloonsPart balloonsPart) {
        Intrinsics.checkNotNullParameter(balloonsPart, "<set-?>");
        this.balloons = balloonsPart;
    }

    public final void setFlowerForeground(FlowerForegroundPart flowerForegroundPart) {
        Intrinsics.checkNotNullParameter(flowerForegroundPart, "<set-?>");
        this.flowerForeground = flowerForegroundPart;
    }

    @Override
    protected void doDispose() {
        // The wind model is disposed before the superclass disposal runs.
        DynamicWindModel windModel = this.windModel;
        if (windModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("windModel");
            throw null;
        }
        windModel.dispose();
        super.doDispose();
    }

    @Override
    protected void doInit() {


        LandscapeView landscapeView = new LandscapeView(this,null, 2, null);
        landscapeView.setLandParallaxRadiusVector(30.0f, 18.0f);
        landscapeView.setParallaxFocalLength(1.0f);
        // The land sits at parallax distance 500, the same value given to the ground, tree, house,
        // fences and pond below, so those move with the land.
        landscapeView.setParallaxDistanceToLand(500.0f);
        setView(landscapeView);
        SpriteTreeSeasonBook spriteTreeSeasonBook = new SpriteTreeSeasonBook("seasonBook");
        spriteTreeSeasonBook.setDebugSeasonId("summer");
        landscapeView.landPart.add(spriteTreeSeasonBook);
        DynamicWindModel dynamicWindModel = new DynamicWindModel();
        // The wind model takes the context and the current play state here; later play toggles
        // reach it only through doPlayChange.
        dynamicWindModel.setContext(getContext());
        dynamicWindModel.setPlay(isPlay());
        this.windModel = dynamicWindModel;
        spriteTreeSeasonBook.add(new HillsPart());
        BirdsPart birdsPart = new BirdsPart(500.0f, "birds", "ground");
        birdsPart.birdType = "crow";
        // Crows at distance 500 with a vector height of 125.
        birdsPart.setVectorHeight(125.0f);
        spriteTreeSeasonBook.add(birdsPart);
        BalloonsPart balloonsPart = new BalloonsPart("balloons", "ground");
        // The ground level is 672 vector units scaled by the view; at a vector scale of 2, for
        // example, it is 1344.
        balloonsPart.setGroundLevel(landscapeView.getVectorScale() * 672);
        spriteTreeSeasonBook.add(balloonsPart);
        setBalloons(balloonsPart);
        AirCoveredPart airCoveredPart = new AirCoveredPart("ground", 50.0f, 1000.0f);
        // The ground's distance is 5000, but its parallax distance is 500, matching the land.
        airCoveredPart.setDistance(5000.0f);
        airCoveredPart.setParallaxDistance(500.0f);
        airCoveredPart.snowInWinter = true;
        spriteTreeSeasonBook.add(airCoveredPart);
        StaticObjectPart tree = new StaticObjectPart("tree", 500.0f);
        tree.setParallaxDistance(500.0f);
        spriteTreeSeasonBook.add(tree);
        // The house, both fences and the pond share IndoorLightsPart's distance constant.
        StaticObjectPart house = new StaticObjectPart("house", IndoorLightsPart.distance);
        house.setParallaxDistance(500.0f);
        spriteTreeSeasonBook.add(house);
        StaticObjectPart fenceFront = new StaticObjectPart("fenceFront", IndoorLightsPart.distance);
        fenceFront.setParallaxDistance(500.0f);
        spriteTreeSeasonBook.add(fenceFront);
        StaticObjectPart fenceBack = new StaticObjectPart("fenceBack", IndoorLightsPart.distance);
        fenceBack.setParallaxDistance(500.0f);
        spriteTreeSeasonBook.add(fenceBack);
        StaticObjectPart pond = new StaticObjectPart("pond", IndoorLightsPart.distance);
        pond.setParallaxDistance(500.0f);
        spriteTreeSeasonBook.add(pond);
        // Added straight to the land part rather than the season book. It is shifted 160 vector
        // units up, with a parallax distance of 300, nearer than the land's 500.
        FlowerForegroundPart flowerForegroundPart = new FlowerForegroundPart("foreground");
        flowerForegroundPart.vectorVerticalShift = -160.0f;
        flowerForegroundPart.assetsDir = "landscape/foreground/burdocks";
        flowerForegroundPart.setParallaxDistance(300.0f);
        flowerForegroundPart.setDebugSeasonId("summer");
        landscapeView.landPart.add(flowerForegroundPart);
        setFlowerForeground(flowerForegroundPart);
        AirplanesPart airplanesPart = new AirplanesPart();
        airplanesPart.yRange = new FloatRange(500.0f, 628.0f);
        // Airplane distances of 1200 to 2000 reach no farther than the nearest hill, which sits at
        // 2000.
        airplanesPart.distanceRange = new FloatRange(1200.0f, 2000.0f);
        spriteTreeSeasonBook.add(airplanesPart);
    }

    /**
     * Throws if called before doInit has created the wind model.
     */
    @Override
    protected void doPlayChange(boolean play) {
        DynamicWindModel dynamicWindModel = this.windModel;
        if (dynamicWindModel != null) {
            dynamicWindModel.setPlay(play);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("windModel");
            throw null;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
