/*
 * Animates one cutter boat sailing across a sea channel. When its display object attaches, it
 * builds a boat actor in the channel clip chosen by its type and starts listening to timeline
 * ticks, which drive the slide tween. spawn picks depth, speed, direction, light and tween bounds
 * from the type's spawn zone. When the tween finishes without being cancelled, the parent spawner
 * disposes this cutter.
 */
package app.seaside.props;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;
import actor.ScreenSlideAnimation;
import app.sound.PooledSound;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.script.Script;
import rs.lib.mp.strings.RandomUtil;

public class CutterPart extends LandscapePart {
    private int type;
    private BoatPart boat;
    private PooledSound sound;
    private Script tween;
    private Script.OnFinishListener tweenFinishListener = new Script.OnFinishListener() {
        @Override
        public void onEvent(Script script) {
            // Cancellation happens on detach, so only a tween that ran to its end asks the spawner
            // to dispose this cutter.
            if (tween.isCancelled) return;
            ((CutterSpawner)parent).disposeCutter(CutterPart.this);
        }
    };

    private LibEventListener<LibEvent> tickListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            long time = context.timeline.time;
            tween.tick(time);
        }
    };

    public CutterPart(int type) {
        this.type = type;
    }

    /**
     * Returns a speed between 5 and 10 with a random sign; the sign sets which way the boat sails.
     */
    private float randomOffset() {
        float result = RandomUtil.randomBetween(5, 10);
        if (Math.random() < 0.5) result *= -1;
        return result;
    }
    private void updateLight() {
        setDistanceColorTransform(dob, boat.getWorldZ(), "snow");
    }

    public void launch() {
        spawn(false);
    }

    public void spawn(boolean initial) {
        float vs = getVectorScale();
        SpawnZone zone = SeaLandscapePart.vesselConfigs[type];

        float z = RandomUtil.randomBetween(zone.minZ, zone.maxZ);
        boat.setWorldZ(z);
        boat.reflectZ();
        boat.setSpeed(randomOffset() * vs);
        updateLight();

        float y = SeaLandscapePart.seaLevel * vs;
        boat.setWorldY(y);

        ScreenSlideAnimation tween = new ScreenSlideAnimation(boat);
        this.tween = tween;
        float padding = 100 * vs;
        tween.setPlay(isPlay());
        tween.startScreenX = zone.minX * vs - padding;
        tween.width = zone.maxX * vs + padding;
        tween.screenWidth = getView().getWidth();
        tween.fadeDistance = padding;
        // Strength falls with the inverse square of depth: k = minZ0² / z². A cutter at twice type
        // 0's minimum Z gets k = 0.25 and strength 0.25.
        float k = SeaLandscapePart.vesselConfigs[0].minZ;

        k = (k*k)/(z*z);
        tween.strength = 0.25f*k*4;

        if (sound != null) {
            tween.target = sound;
        }

        float x;
        // An initial spawn may start anywhere along the path. A launched one starts at
        // startScreenX when vx is positive and at width otherwise, so it enters from the side it
        // sails away from.
        if (initial) {
            x = RandomUtil.randomBetween(tween.startScreenX, tween.width);
        }
        else {
            x = boat.vx > 0 ? tween.startScreenX : tween.width;
        }

        boat.setScreenX(x);

        tween.onFinishCallback = tweenFinishListener;
        tween.start();
    }
    @Override
    protected void doAttachDob() {

        CutterSpawner spawner = (CutterSpawner)parent;
        SeaLandscapePart parts = spawner.getParts();
        DisplayObjectContainer channelClip = parts.getChannelClips()[type];

        DisplayObject cutter = buildDobForKey("Cutter");

        // Without a Cutter asset no boat or dob is made; the spawner sees the null dob and removes
        // this part.
        if (cutter == null) return;

        TextureSprite boatTextureSprite = (TextureSprite)cutter;
        BoatPart boatPart = new BoatPart(boatTextureSprite);
        this.boat = boatPart;
        boatPart.setScale(3.5f);

        boatPart.setProjector(parts.getWaveLayer());

        channelClip.addChild(boatPart);

        dob = createdDob = boatPart;
        context.timeline.tickEvent.addListener(this.tickListener);

    }

    @Override
    protected void doDetach() {
        context.timeline.tickEvent.removeListener(this.tickListener);

        if (this.tween != null) {
            this.tween.cancel();
            this.tween = null;
        }
    }

    @Override
    protected void doDispose() {
        // The sound outlives detach and is released only on dispose.
        if (this.sound != null) {
            this.sound.dispose();
            this.sound = null;
        }
    }

    @Override
    protected void doInit() {
        if (getSoundManager() != null) {
        // No sound is created without a sound manager, and spawn then leaves the tween with no
        // target.
        this.sound = new PooledSound(getSoundManager(), "yolib/cutter_loop_short_1.ogg");
            this.sound.priority = 1;
        }
    }

    @Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.lightChanged) {
            updateLight();
        }
	}

    @Override
    protected void doPlay(boolean play) {
        if (tween != null) {
            tween.setPlay(play);
        }
    }
}
