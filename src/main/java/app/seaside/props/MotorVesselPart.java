/*
 * Drives one motor vessel sprite that crosses a sea channel and now and then sounds a horn. It
 * must sit under a MotorVesselSpawner whose parent is a SeaLandscapePart, because the spawner
 * supplies the channel layer, the wave projector and the sound pool. doAttachDob builds the
 * BoatPart, then reset or placeVessel picks depth, direction and speed and starts a
 * ScreenSlideAnimation that the clock tick listener advances. When that animation finishes without
 * being cancelled, the spawner disposes this part, while a one-shot timer keeps rescheduling the
 * horn for as long as the part plays and a sound pool exists.
 */
package app.seaside.props;

import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.script.Script;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.Timer;

import actor.ScreenSlideAnimation;
import lib.android.util.PathUtils;

public class MotorVesselPart extends LandscapePart {
    /**
     * Index into SeaLandscapePart.vesselConfigs and into the sea's channel clips; both arrays must
     * hold this index.
     */
    private int slot;
    private BoatPart vessel;
    private ScreenSlideAnimation motion;
    private Timer timer;
    /**
     * Each timer tick plays the horn and then rearms the timer, so horns repeat only while
     * scheduleHorn's conditions keep holding.
     */
    private LibEventListener<LibEvent> hornListener = (event) -> {
        playHorn();
        scheduleHorn();
    };
    private Script.OnFinishListener motionEndListener = new Script.OnFinishListener() {
        @Override
        public void onEvent(Script script) {
            // A cancelled animation, as left by doDetach, skips disposal; only a natural finish
            // hands the part back to the spawner.
            if (motion.isCancelled) return;
            ((MotorVesselSpawner)parent).disposeVessel(MotorVesselPart.this);
        }
    };

    private LibEventListener<LibEvent> tickListener = new LibEventListener<LibEvent>() {

        @Override
        public void onEvent(LibEvent event) {
            // Advances the slide animation to the landscape clock time; subscribed in doAttach and
            // removed in doDetach.
            motion.tick(context.clock.time);
        }
    };
    /**
     * Set by the first horn that actually plays; after that scheduleHorn waits 2 to 5 minutes
     * instead of up to 2.
     */
    private boolean hornSounded = false;

    public MotorVesselPart(int slot) {
        this.slot = slot;
        // The delay given here is replaced in scheduleHorn before every start.
        timer = new Timer(1000, 1);
    }

    /**
     * Returns a speed magnitude from 2 to 4 with a random sign, so about half the vessels travel
     * each way; e.g. a range draw of 3.1 with the coin below 0.5 gives -3.1. placeVessel
     * multiplies it by the vector scale.
     */
    private float randomSign() {
        float speed = RandomUtil.range(2, 4);
        if (Math.random() < 0.5)
            speed = -speed;
        return speed;
    }

    /**
     * Pans the horn by horizontal position: screenX / view width * 2 - 1 maps the left edge to -1
     * and the right edge to 1, e.g. x 300 in a 1200-wide view gives -0.5. With no sound pool
     * nothing plays and hornSounded stays unchanged.
     */
    private void playHorn () {
        if (((MotorVesselSpawner)parent).getSoundPlayer() == null) return;
        hornSounded = true;
        float h = getView().getWidth();
        ((MotorVesselSpawner)parent).getSoundPlayer().play("yolib/motor_vessel_horn_1", 0.8f, vessel.getScreenX()/h * 2 - 1, 0);
    }

    private void scheduleHorn() {
        MotorVesselSpawner spawner = (MotorVesselSpawner) parent;
        boolean validate = isPlay() && spawner.getSoundPlayer() != null;
        // Stopping first means a paused or soundless part never keeps a pending horn.
        timer.stop();
        if (!validate) return;
        // Delay in milliseconds: the first horn comes within 0 to 120 s, later ones within 120 to
        // 300 s; e.g. a draw of 45 gives 45000.
        long t = (long) ((hornSounded ? RandomUtil.range(2 * 60, 5 * 60) : RandomUtil.range(0, 2 * 60)) * 1000);
        long frequency = 50;// one chance in frequency of a horn after a second
        // Overrides either range; e.g. a random draw of 0.01 is below 1/50 and yields a 1000 ms
        // delay.
        if (Math.random() < 1f / frequency) t = 1000;
        timer.setDelay(t);
        timer.reset();
        timer.start();
    }

    /**
     * Tints the body by the vessel's depth, and shows the light clip only when the context is
     * dark, tinting it with the light preset. It needs a child named "dob" holding "body_mc"; the
     * light clip is looked up on the outer container and may be absent.
     */
    private void updateLight() {
        DisplayObjectContainer dob = this.getContainer();
        DisplayObjectContainer carrier = (DisplayObjectContainer)dob.getChildByNameOrNull("dob");
        DisplayObject view = carrier.getChildByNameOrNull("body_mc");
        setDistanceColorTransform(view, vessel.getWorldZ(), "snow");
        DisplayObject light = dob.getChildByNameOrNull("light_mc");
        if (light == null) return;
        boolean isOn = context.light.isDark();
        light.setVisible(isOn);
        if (!isOn) return;
        setDistanceColorTransform(light, vessel.getWorldZ(), "light");
    }

    @Override
    protected void doAttach() {
        timer.onTick.add(hornListener);
        // The listener is registered before the timer is armed, so the first horn tick is handled.
        scheduleHorn();
        context.clock.tickSignal.add(tickListener);
    }

    @Override
    protected void doAttachDob() {
        MotorVesselSpawner spawner = (MotorVesselSpawner)parent;
        // The vessel joins the channel clip for its slot, so SeaLandscapePart.doAttach must
        // already have built the channel clips.
        DisplayObjectContainer channelLayer = spawner.getSea().getChannelClips()[slot];
        String name = "MotorVessel";
        DisplayObject dob = this.buildDobForKey(name);
        dob.name = "dob";
        vessel = new BoatPart(dob);
        channelLayer.addChild(vessel);
        vessel.setScale(10.5f);
        vessel.setProjector(spawner.getSea().getWaveLayer());
        // The spawner's createVessel checks dob right after adding the part and treats null as a
        // failed build.
        this.createdDob = vessel;
        this.dob = createdDob;
    }

    @Override
    protected void doDetach() {
        context.clock.tickSignal.remove(tickListener);
        // Cancelling here makes motionEndListener skip disposal, so detaching does not dispose the
        // part through the finish path.
        if (motion != null) {
            motion.cancel();
            motion = null;
        }
        timer.onTick.remove(hornListener);
        timer.stop();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.lightChanged) updateLight();
    }

    @Override
    protected void doPlay(boolean play) {
        if (motion != null) motion.setPlay(play);
        // The horn is rescheduled only when a vessel is moving; scheduleHorn stops the timer and
        // rearms it only if isPlay() and a sound pool allow.
        if (motion != null) scheduleHorn();
    }

    @Override
    protected boolean doSpecialEvent(String name) {
        // This named event plays the horn at once and leaves the timer schedule unchanged.
        if (PathUtils.equal(name, "seasideMotorVesselHorn")) {
            playHorn();
            return true;
        }
        return false;
    }

    public void reset() {
        // Starts from the channel edge rather than at a random point.
        placeVessel(false);
    }

    /**
     * Picks a depth within the slot's zone, reflects it, sets a signed speed scaled by the vector
     * scale and refreshes lighting. It then positions the vessel and starts a fresh slide
     * animation over the zone's scaled x bounds; the vessel's speed must be set before the
     * position, because the entering side is read from vx.
     */
    public void placeVessel(boolean placeToRandomXAccordingToAcceleration) {
        float scale = getVectorScale();
        SpawnZone vesselConfig = SeaLandscapePart.vesselConfigs[slot];
        float worldZ = RandomUtil.range(vesselConfig.minZ, vesselConfig.maxZ);
        vessel.setWorldZ(worldZ);
        vessel.reflectZ();
        vessel.setSpeed(randomSign() * scale);
        updateLight();
        // start at a random point inside the spawn region, or just outside its edge on the side the vessel enters from
        float screenX = 0;
        if (placeToRandomXAccordingToAcceleration) {
            float t = RandomUtil.range(vesselConfig.minX, vesselConfig.maxX);
            screenX = t * scale;

        } else {
            if (vessel.vx > 0) {
                // Moving right, the vessel starts half its width left of minX; e.g. minX 51.3 at
                // scale 2 with a width of 100 gives 102.6 - 50 = 52.6.
                screenX = vesselConfig.minX * scale - vessel.getWidth() / 2;
            } else {
                screenX = vesselConfig.maxX * scale + vessel.getWidth() / 2;
            }
        }

        vessel.setScreenX(screenX);
        vessel.setWorldY(SeaLandscapePart.seaLevel * scale);
        // A new animation replaces motion each time; width receives maxX * scale, the same right
        // edge used above.
        motion = new ScreenSlideAnimation(vessel);
        motion.startScreenX = vesselConfig.minX * scale;
        motion.width = vesselConfig.maxX * scale;
        motion.onFinishCallback = motionEndListener;
        // The animation starts paused when the part is not playing.
        motion.setPlay(isPlay());
        motion.start();
        vessel.setVisible(true);
    }
}
