/*
 * Builds a layered horse-pasture scene and sets up staged poses for screenshots and video capture.
 * doInit creates the view, a wind model and a season book in the land part, and fills that book
 * with scenery, horse areas, seasonal decorations, birds and airplanes. When the context has a
 * sound manager it also adds ambient sounds driven by the same wind model. doPlayChange forwards
 * play state to the wind model and the sounds, and doDispose releases both. setupScreenshot and
 * setupVideoCapture replace the roaming horses with fixed poses whose positions are scaled by the
 * view's vector scale; shot "10" also adds two lightning flashes, which doDetach removes.
 */
package app.landscape.ambient;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

import lib.android.Platform;

import rs.lib.mp.FloatRange;

import rs.lib.mp.display.MovieClipPlayer;

import rs.lib.mp.task.Task2;

import rs.lib.mp.event.LibEvent;

import rs.lib.mp.event.LibEventListener;

import app.landscape.LandscapePart;

import app.landscape.LandscapeView;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.lightening.Lightening;
import yo.lib.gl.stage.sky.lightening.LighteningBox;
import yo.lib.gl.stage.util.DynamicWindModel;

public final class HorseLandscape extends Landscape {
    /**
     * Holds the horse walking areas. setupScreenshot and setupVideoCapture read its first area, so
     * they can only run after doInit has created it.
     */
    private HorseAreasPart horseHostPart;
    /**
     * Created in doInit. doDispose and doPlayChange throw an uninitialized-property exception if
     * this is still null, so neither may run before doInit.
     */
    private DynamicWindModel windModel;
    /**
     * Stays null when the context had no sound manager at init time. doPlayChange and doDispose
     * skip the sounds in that case.
     */
    private AmbientSounds soundController;
    /**
     * Public, but reading through getBalloonsPart before doInit throws instead of returning null.
     */
    public BalloonsPart balloonsPart;
    public IndoorLightsPart house;
    public FlowerForegroundPart foreground;
    /**
     * Set once addLightenings has placed the two flashes. doDetach checks it so that lightning is
     * removed only when this class added some.
     */
    private boolean lighteningCreated;

    /**
     * Runs the callback only after the flashes exist. With preloaded assets this happens
     * synchronously. Otherwise the callback waits for the preload task's finish signal. Throws
     * IllegalStateException when the view has no sky part.
     */
    private final void preloadLightening(final Runnable runnable) {
        ClassicSkyPart skyPart = getView().skyPart;
        if (skyPart == null) {
            throw new IllegalStateException("Required value was null.");
        }
        LighteningBox lightening = skyPart.getSkyView().lightening;
        if (lightening.isPreloaded()) {
            addLightenings();
            runnable.run();
            return;
        }
        Task2 task = lightening.preload();
        task.onFinishSignal.add(new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent e) {
                // Removing the listener before acting makes the handler one-shot, so a second
                // finish dispatch cannot add flashes or run the callback again.
                task.onFinishSignal.remove(this);
                onLighteningPreloaded(HorseLandscape.this);
                runnable.run();
            }
        });
    }

    /**
     * Static bridge used by the preload listener; it only delegates to addLightenings on the given
     * landscape.
     */
    public static final void onLighteningPreloaded(HorseLandscape landscape) {
        landscape.addLightenings();
    }

    /**
     * Creates two flashes in the sky's lightning box, centred horizontally on the sky and then
     * shifted left. Both flashes get the same extra upward shift on phones and tablets.
     */
    private final void addLightenings() {
        // Once the flag is set, later calls return without adding more flashes, even when a later
        // screenshot "10" preloads again.
        if (lighteningCreated) return;
        ClassicSkyPart skyPart = getView().skyPart;
        if (skyPart == null) {
            throw new IllegalStateException("Required value was null.");
        }
        ClassicSky skyView = skyPart.getSkyView();
        LighteningBox box = skyView.lightening;
        Lightening lightening = box.createLightening(5);
        box.addChild(lightening);
        float scale = getView().getVectorScale();
        // The flash body is centred on the sky width and then offset by -180 scaled units. With
        // scale 2, sky width 1000 and body width 100: -360 + 500 - 50 = 90.
        lightening.setX((scale * -180) + (skyView.getWidth() * 1) / 2 - (lightening.getBody().getWidth() / 2));
        float y = -40 * scale;
        // The phone check wins when both flags could be true. On other devices only the base
        // offset applies, so with scale 2 the y is -80 on desktop and -80 - 500 = -580 on a phone.
        if (Platform.isPhone) {
            y -= 250 * scale;
        } else if (Platform.isTablet) {
            y -= 180 * scale;
        }
        lightening.setY(y);
        // The second flash is centred the same way but offset by -120 instead of -180, putting it
        // 60 scaled units to the right of the first.
        Lightening other = box.createLightening(2);
        box.addChild(other);
        other.setX((scale * -120) + (skyView.getWidth() * 1) / 2 - (other.getBody().getWidth() / 2));
        // The base offset is +40 rather than -40, so the two flashes stay 80 scaled units apart
        // vertically after the same device shift.
        float otherY = 40 * scale;
        if (Platform.isPhone) {
            otherY -= 250 * scale;
        } else if (Platform.isTablet) {
            otherY -= 180 * scale;
        }
        other.setY(otherY);
        lighteningCreated = true;
    }

    /**
     * Clears every child of the lightning box, not only the two flashes created here. Throws if
     * the sky part is missing.
     */
    private final void removeLightenings() {
        ClassicSkyPart skyPart = getView().skyPart;
        if (skyPart == null) {
            throw new IllegalStateException("Required value was null.");
        }
        skyPart.getSkyView().lightening.removeChildren();
    }

    @Override
    protected void doDetach() {
        // Lightning is removed before super.doDetach runs, while the view's sky part is still
        // reachable.
        if (lighteningCreated) {
            removeLightenings();
        }
        super.doDetach();
    }

    @Override
    protected void doDispose() {
        // The wind model must exist here; a landscape disposed before doInit throws instead of
        // skipping it.
        DynamicWindModel dynamicWindModel = windModel;
        if (dynamicWindModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("windModel");
            throw null;
        }
        dynamicWindModel.dispose();

        // Sounds are disposed only when doInit created them, which needs a sound manager.
        if (soundController != null) {
            AmbientSounds ambientSounds = soundController;
            if (ambientSounds == null) {
                Intrinsics.throwUninitializedPropertyAccessException("soundController");
                throw null;
            }
            ambientSounds.dispose();
        }

        super.doDispose();
    }

    /**
     * Order matters here. The view must be set first because later steps read its vector scale and
     * land part. The wind model must exist before the sounds, which take it as a constructor
     * argument.
     */
    @Override
    protected void doInit() {

        LandscapeView view = new LandscapeView(this, null, 2, null);
        setView(view);
        // Parallax settings are applied before any part is added, so every part is measured
        // against focal length 1 and a land distance of 500.
        view.setParallaxFocalLength(1);
        view.setParallaxDistanceToLand(500);

        LandscapePart seasonBook = new SpriteTreeSeasonBook("seasonBook");
        view.landPart.add(seasonBook);

        // The wind model copies the current play state at creation time. Later changes arrive
        // through doPlayChange.
        windModel = new DynamicWindModel();
        DynamicWindModel dynamicWindModel = windModel;
        if (dynamicWindModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("windModel");
            throw null;
        }
        dynamicWindModel.setContext(getContext());

        DynamicWindModel dynamicWindModel2 = windModel;
        if (dynamicWindModel2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("windModel");
            throw null;
        }
        dynamicWindModel2.setPlay(isPlay());

        setBalloonsPart(new BalloonsPart("balloons", "trees_mc"));
        // The ground level is given in vector units scaled to the view. With a vector scale of 2
        // it becomes 1710.
        getBalloonsPart().setGroundLevel(view.getVectorScale() * 855);

        seasonBook.add(getBalloonsPart());

        // Every scenery part below goes into the season book, except the foreground, which joins
        // the land part directly.
        LandscapePart farHills = new DistantHillsPart();
        seasonBook.add(farHills);

        LandscapePart cloversContainer = new AirColorPart("singleTreeContainer_mc");
        cloversContainer.setParallaxDistance(500);
        seasonBook.add(cloversContainer);

        IndoorLightsPart indoorLightsPart = new IndoorLightsPart("house_mc");
        setHouse(indoorLightsPart);
        // The house, trees, distant fence, garland and the new-year tree's constructor all use
        // IndoorLightsPart.distance, so they share one depth value.
        getHouse().setParallaxDistance(IndoorLightsPart.distance);
        seasonBook.add(getHouse());

        StaticObjectPart trees = new StaticObjectPart("trees_mc", IndoorLightsPart.distance);
        trees.setParallaxDistance(IndoorLightsPart.distance);
        // Trees and ground get snow in winter through snowInWinter. The fence does not set it.
        trees.snowInWinter = true;
        seasonBook.add(trees);

        LandscapePart whiteFence = new StaticObjectPart("distantFence_mc", IndoorLightsPart.distance);
        whiteFence.setParallaxDistance(IndoorLightsPart.distance);
        seasonBook.add(whiteFence);

        AirCoveredPart horse_land = new AirCoveredPart("ground_mc", 50, 1000);
        // The ground's distance (5000) differs from its parallax distance (500), so these two
        // settings are independent.
        horse_land.setDistance(5000);
        horse_land.setParallaxDistance(500);
        seasonBook.add(horse_land);
        horse_land.snowInWinter = true;
        
        // Created directly in the field, without a setter. The screenshot and video setups later
        // clear and refill its horses.
        horseHostPart = new HorseAreasPart("horses");

        horseHostPart.setDistance(500);
        horseHostPart.setParallaxDistance(500);
        seasonBook.add(horseHostPart);

        // The new-year tree is built with the shared house distance but gets its own parallax
        // distance of 700, unlike the other parts at that depth.
        NewyearTreePart newyearTreePart = new NewyearTreePart(IndoorLightsPart.distance, "newyearTree", null);
        newyearTreePart.vectorX = 630;
        newyearTreePart.vectorY = 910;
        newyearTreePart.scale = 1.3f;
        newyearTreePart.setParallaxDistance(700);
        seasonBook.add(newyearTreePart);

        // The assets directory is set before the part is added to the land part. The foreground
        // sits beside the season book, not inside it, at parallax distance 300.
        FlowerForegroundPart foreground = new FlowerForegroundPart("foreground");
        setForeground(foreground);
        foreground.assetsDir = "landscape/foreground/burdocks";

        getForeground().setParallaxDistance(300);
        view.landPart.add(getForeground());

        // Crows are added with a vector height of 125, after the foreground, as the last parts of
        // this group.
        BirdsPart birdsPart = new BirdsPart(300, "birds", "trees_mc");
        birdsPart.birdType = "crow";
        birdsPart.setVectorHeight(125);
        seasonBook.add(birdsPart);

        LandscapePart snowMan = new SnowmanPart("snowman");
        snowMan.vectorX = 330;
        snowMan.vectorY = 930;
        seasonBook.add(snowMan);
        snowMan.setParallaxDistance(500);

        AirplanesPart airplanesPart = new AirplanesPart();
        // Airplanes pick their vertical position from 550–750 and their distance from 1200–2000.
        airplanesPart.yRange = new FloatRange(550.0f, 750.0f);
        airplanesPart.distanceRange = new FloatRange(1200.0f, 2000.0f);
        seasonBook.add(airplanesPart);
        LandscapePart garlandPart = new GarlandPart("garland_mc");
        garlandPart.setParallaxDistance(IndoorLightsPart.distance);
        seasonBook.add(garlandPart);
        // The pumpkin is placed at vector 340×930, near the snowman at 330×930. It has a 0.1
        // scale-radius percent and an identity scale of 0.75.
        HalloweenPumpkinPart pumpkinPart = new HalloweenPumpkinPart(1000);
        pumpkinPart.setParallaxDistance(500);
        pumpkinPart.x = 340;
        pumpkinPart.y = 930;
        pumpkinPart.scaleRadiusPercent = .1f;
        pumpkinPart.identityScale = .75f;
        seasonBook.add(pumpkinPart);
        // The egg hunt is checked only here, so an egg hunt that becomes active after init adds no
        // part until the landscape is built again.
        if (getContext().eggHunt.getActive()) {
            EggHuntPart eggHuntPart = new EggHuntPart();
            seasonBook.add(eggHuntPart);
        }

        // Ambient sounds only exist when the context has a sound manager
        if (getContext().soundManager != null) {
            // Sounds share the wind model created above. Their play state is synced before start.
            AmbientSounds ambientSounds = new AmbientSounds(getContext(), windModel);
            soundController = ambientSounds;
            ambientSounds.setPlay(isPlay());
            AmbientSounds ambientSounds2 = soundController;
            if (ambientSounds2 != null) {
                ambientSounds2.start();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("soundController");
                throw null;
            }
        }
    }


    @Override
    protected void doPlayChange(boolean value) {
        // Play changes require the wind model; calling this before doInit throws.
        DynamicWindModel dynamicWindModel = windModel;
        if (dynamicWindModel != null) {
            dynamicWindModel.setPlay(value);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("windModel");
            throw null;
        }

        AmbientSounds ambientSounds = soundController;
        // Sounds are optional and are skipped without error when absent.
        if (ambientSounds != null) {
            ambientSounds.setPlay(value);
        }
    }

    /**
     * Empties the horse container and stages fixed horse poses per shot id, with separate layouts
     * for tablets and other devices. Ids other than "0" and "1" leave the pasture without horses.
     * The callback runs once staging is done.
     */
    @Override
    public void setupScreenshot(String shotId, final Runnable callback) {
        Intrinsics.checkNotNullParameter(shotId, "shotId");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Requires at least one walking area; every staged horse is created in this first area.
        HorseWalkingArea area = horseHostPart.getAreas().get(0);
        Intrinsics.checkNotNullExpressionValue(area, "horseHostPart.areas[0]");

        // The existing horses are removed before staging, so nothing from normal play remains in
        // the shot.
        horseHostPart.getContainer().removeChildren();
        float vectorScale = getView().getVectorScale();
        if (Platform.isTablet) {
            if (Intrinsics.areEqual(shotId, "0")) {
                // Each staged horse is created, added to the host part, then posed. The first
                // horse in every layout is created with index 0 and the rest with index 1.
                WalkingHorsePart part = horseHostPart.createHorsePart(0, area);
                horseHostPart.add(part);

                Horse horse = part.getHorse();
                Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
                MovieClipPlayer track = horse.getTrackStack().selectTrackByName("start_walk_head_down_left");
                Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectTrackByName(\"start_walk_head_down_left\")");
                // Jumping to the end frame freezes this horse at the end of its
                // start-walk-head-down animation, not at the start.
                track.gotoEndFrame();
                // Positions are vector coordinates times the view's vector scale. With scale 2
                // this horse sits at about 164.2×1720.9.
                horse.setWorldX(82.089554f * vectorScale);
                horse.setWorldY(860.44775f * vectorScale);

                part = horseHostPart.createHorsePart(1, area);
                horseHostPart.add(part);

                horse = part.getHorse();
                Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
                track = horse.getTrackStack().selectTrackByName("start_walk_left");
                Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectTrackByName(\"start_walk_left\")");
                // The walk-left track is held on frame 11 rather than played from its start.
                track.getMovie().gotoFrame(11);
                horse.setDirection(1);
                horse.setWorldX(820.8955f * vectorScale);
                horse.setWorldY(860.44775f * vectorScale);

                part = horseHostPart.createHorsePart(1, area);
                horseHostPart.add(part);

                horse = part.getHorse();
                Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
                // The graze track is only selected here; no frame is set for it afterwards.
                track = horse.getTrackStack().selectTrackByName("graze_left");
                horse.setDirection(1);
                horse.setWorldX(671.6418f * vectorScale);
                horse.setWorldY(895.52234f * vectorScale);
                // Scale is multiplied onto the horse's current scale, so this horse ends up 1.5
                // times its default size.
                horse.setScale(horse.getScale() * 1.5f);
            } else if (Intrinsics.areEqual(shotId, "1")) {
                WalkingHorsePart part = horseHostPart.createHorsePart(0, area);
                horseHostPart.add(part);

                Horse horse = part.getHorse();
                Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
                MovieClipPlayer track = horse.getTrackStack().selectTrackByName("start_walk_head_down_left");
                Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectTrackByName(\"start_walk_head_down_left\")");
                track.gotoEndFrame();
                horse.setWorldX(320.8955f * vectorScale);
                horse.setWorldY(869.40295f * vectorScale);

                part = horseHostPart.createHorsePart(1, area);
                horseHostPart.add(part);

                horse = part.getHorse();
                Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
                track = horse.getTrackStack().selectTrackByName("graze_left");
                horse.setWorldX(82.089554f * vectorScale);
                horse.setWorldY(873.1343f * vectorScale);
                // In tablet shot "1" the grazing horse keeps its default direction and is enlarged
                // 1.3 times.
                horse.setScale(horse.getScale() * 1.3f);

                part = horseHostPart.createHorsePart(1, area);
                horseHostPart.add(part);

                horse = part.getHorse();
                Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
                track = horse.getTrackStack().selectTrackByName("graze_left");
                horse.setDirection(1);
                horse.setWorldX(783.5821f * vectorScale);
                horse.setWorldY(860.44775f * vectorScale);
            }

            // The tablet branch returns here, so on tablets shot "10" runs the callback without
            // adding lightning.
            callback.run();
            return;
        }
        // The non-tablet layouts for "0" and "1" share the first two horses' poses and positions.
        // They differ only in the third horse's direction.
        if (Intrinsics.areEqual(shotId, "0")) {
            WalkingHorsePart part = horseHostPart.createHorsePart(0, area);
            horseHostPart.add(part);

            Horse horse = part.getHorse();
            Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
            MovieClipPlayer track = horse.getTrackStack().selectTrackByName("start_walk_head_down_left");
            Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectTrackByName(\"start_walk_head_down_left\")");
            track.gotoEndFrame();
            horse.setWorldX(253.73134f * vectorScale);
            horse.setWorldY(865.67163f * vectorScale);

            part = horseHostPart.createHorsePart(1, area);
            horseHostPart.add(part);

            horse = part.getHorse();
            Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
            track = horse.getTrackStack().selectTrackByName("start_walk_left");
            Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectTrackByName(\"start_walk_left\")");
            track.getMovie().gotoFrame(11);
            horse.setDirection(1);
            horse.setWorldX(708.9552f * vectorScale);
            horse.setWorldY(860.44775f * vectorScale);
            // This horse is shrunk to 0.9 of its current scale, while the grazing horse below is
            // enlarged 1.1 times.
            horse.setScale(horse.getScale() * .9f);

            part = horseHostPart.createHorsePart(1, area);
            horseHostPart.add(part);

            horse = part.getHorse();
            Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
            track = horse.getTrackStack().selectTrackByName("graze_left");
            horse.setDirection(1);
            horse.setWorldX(634.32837f * vectorScale);
            horse.setWorldY(880.597f * vectorScale);
            horse.setScale(horse.getScale() * 1.1f);
        } else if (Intrinsics.areEqual(shotId, "1")) {
            WalkingHorsePart part = horseHostPart.createHorsePart(0, area);
            horseHostPart.add(part);

            Horse horse = part.getHorse();
            Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
            MovieClipPlayer track = horse.getTrackStack().selectTrackByName("start_walk_head_down_left");
            Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectTrackByName(\"start_walk_head_down_left\")");
            track.gotoEndFrame();
            horse.setWorldX(320.8955f * vectorScale);
            horse.setWorldY(869.40295f * vectorScale);

            part = horseHostPart.createHorsePart(1, area);
            horseHostPart.add(part);

            horse = part.getHorse();
            Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
            track = horse.getTrackStack().selectTrackByName("start_walk_left");
            Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectTrackByName(\"start_walk_left\")");
            track.getMovie().gotoFrame(11);
            horse.setDirection(1);
            horse.setWorldX(708.9552f * vectorScale);
            horse.setWorldY(860.44775f * vectorScale);
            horse.setScale(horse.getScale() * .9f);

            part = horseHostPart.createHorsePart(1, area);
            horseHostPart.add(part);

            horse = part.getHorse();
            Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
            track = horse.getTrackStack().selectTrackByName("graze_left");
            // This grazing horse uses direction 2, where shot "0" uses direction 1 for the same
            // pose and position.
            horse.setDirection(2);
            horse.setWorldX(634.32837f * vectorScale);
            horse.setWorldY(880.597f * vectorScale);
            horse.setScale(horse.getScale() * 1.1f);
        }

        // Shot "10" shows lightning in the sky, which may need preloading first
        if (Intrinsics.areEqual("10", shotId)) {
            // For shot "10" the callback is passed on and runs only after the flashes are added,
            // possibly after asynchronous preloading.
            preloadLightening(callback);
        } else {
            callback.run();
        }
    }

    /**
     * Throws an uninitialized-property exception instead of returning null when read before doInit
     * sets the part.
     */
    public final BalloonsPart getBalloonsPart() {
        BalloonsPart balloonsPart_ = balloonsPart;
        if (balloonsPart_ != null) {
            return balloonsPart_;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("balloonsPart");
            throw null;
        }
    }

    /**
     * Same contract as getBalloonsPart: throws until doInit assigns the foreground.
     */
    public final FlowerForegroundPart getForeground() {
        FlowerForegroundPart flowerForegroundPart = foreground;
        if (flowerForegroundPart != null) {
            return flowerForegroundPart;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("foreground");
            throw null;
        }
    }

    /**
     * Same contract: throws until doInit assigns the house part.
     */
    public final IndoorLightsPart getHouse() {
        IndoorLightsPart indoorLightsPart = house;
        if (indoorLightsPart != null) {
            return indoorLightsPart;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("house");
            throw null;
        }
    }

    /**
     * Rejects null, so once set the field can only be replaced, never cleared, through this
     * setter.
     */
    public final void setBalloonsPart(BalloonsPart balloonsPart) {
        Intrinsics.checkNotNullParameter(balloonsPart, "<set-?>");
        this.balloonsPart = balloonsPart;
    }

    public final void setForeground(FlowerForegroundPart flowerForegroundPart) {
        Intrinsics.checkNotNullParameter(flowerForegroundPart, "<set-?>");
        foreground = flowerForegroundPart;
    }

    public final void setHouse(IndoorLightsPart indoorLightsPart) {
        Intrinsics.checkNotNullParameter(indoorLightsPart, "<set-?>");
        house = indoorLightsPart;
    }

    /**
     * Clears all horse parts and stages two horses, using the same poses and positions as tablet
     * screenshot "0". browse is called on each part after its horse is placed. The track id is
     * checked for null but does not change the staging.
     */
    @Override
    public void setupVideoCapture(String trackId) {
        Intrinsics.checkNotNullParameter(trackId, "trackId");
        // Needs at least one walking area, like setupScreenshot.
        HorseWalkingArea area = horseHostPart.getAreas().get(0);

        Intrinsics.checkNotNullExpressionValue(area, "horseHostPart.areas[0]");

        horseHostPart.removeAll();
        WalkingHorsePart part = horseHostPart.createHorsePart(0, area);
        horseHostPart.add(part);

        Horse horse = part.getHorse();
        Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
        MovieClipPlayer track = horse.getTrackStack().selectTrackByName("start_walk_head_down_left");
        Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectTrackByName(\"start_walk_head_down_left\")");
        track.gotoEndFrame();
        float vectorScale = getView().getVectorScale();
        horse.setWorldX(82.089554f * vectorScale);
        horse.setWorldY(860.44775f * vectorScale);

        // browse runs after the horse is posed, so it starts from the posed state.
        part.browse();

        part = horseHostPart.createHorsePart(1, area);
        horseHostPart.add(part);

        horse = part.getHorse();
        Intrinsics.checkNotNullExpressionValue(horse, "part.horse");
        track = horse.getTrackStack().selectTrackByName("start_walk_left");
        Intrinsics.checkNotNullExpressionValue(track, "horse.trackStack.selectTrackByName(\"start_walk_left\")");
        track.getMovie().gotoFrame(11);
        horse.setDirection(1);
        horse.setWorldX(vectorScale * 820.8955f);
        horse.setWorldY(vectorScale * 860.44775f);

        part.browse();
    }

    /**
     * Holds no state or methods. The constructor that takes a marker only delegates to the private
     * one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The single shared companion instance, created when the class loads.
     */
    public static final Companion Companion = new Companion(null);
}
