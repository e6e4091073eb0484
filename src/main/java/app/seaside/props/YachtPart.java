/*
 * Moves one yacht sprite across the sea channel of its slot. Speed comes from
 * YachtSpawner.currentSpeed, which depends on wind, times the vector scale and is refreshed on
 * weather changes. doAttachDob builds the sprite in the slot's channel and subscribes to the clock
 * so the slide animation advances. launch picks depth and start position and starts the animation;
 * an uncancelled finish hands the part to the spawner's recycleYacht.
 */
package app.seaside.props;

import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;

import actor.ScreenSlideAnimation;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.script.Script;
import rs.lib.mp.strings.RandomUtil;

public class YachtPart extends LandscapePart {
    private BoatPart yacht;
    private int slot;
    private ScreenSlideAnimation motion;
    private LibEventListener<LibEvent> tickListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            motion.tick(context.clock.time);
        }
    };

    private Script.OnFinishListener motionEndListener = new Script.OnFinishListener() {
        @Override
        public void onEvent(Script script) {
            // A cancelled animation, as left by doDetach, skips recycling, so detaching spawns no
            // replacement.
            if (motion.isCancelled) return;
            ((YachtSpawner)parent).recycleYacht(YachtPart.this);
        }

    };

    public YachtPart(int slot) {
        this.slot = slot;
    }

    /**
     * The sign follows the wind's sign, so all yachts sail the same way and reverse together when
     * the wind does.
     */
    private void updateSpeed() {
        float h = getVectorScale();
        yacht.setSpeed(((YachtSpawner)parent).currentSpeed() * h);
    }

    private void update () {
        updateSpeed();
        updateLight();
    }

    private void updateLight () {
        setDistanceColorTransform(dob, yacht.getWorldZ(), "snow");
    }

    public void launchFromEdge () {
        launch(false);
    }

    public void launch(boolean randomX) {
        float scale = getVectorScale();
        SpawnZone vesselConfig = SeaLandscapePart.vesselConfigs[slot];
        float worldZ = RandomUtil.range(vesselConfig.minZ, vesselConfig.maxZ);
        yacht.setWorldZ(worldZ);
        yacht.reflectZ();
        updateSpeed();
        updateLight();
        // start at a random point inside the spawn region, or at its edge on the side the yacht enters from
        float screenX = randomX ? RandomUtil.range(vesselConfig.minX, vesselConfig.maxX) : (yacht.vx > 0 ? vesselConfig.minX : vesselConfig.maxX);
        yacht.setScreenX(screenX * scale);
        yacht.setWorldY(SeaLandscapePart.seaLevel * scale);
        motion = new ScreenSlideAnimation(yacht);
        motion.startScreenX = vesselConfig.minX * scale;
        motion.width = vesselConfig.maxX * scale;
        motion.onFinishCallback = motionEndListener;
        motion.setPlay(isPlay());
        motion.start();
    }

    @Override
    protected void doAttachDob() {
        String dobName = "Yaht";
        YachtSpawner spawner = (YachtSpawner)parent;
        DisplayObjectContainer channelLayer = spawner.getSea().getChannelClips()[slot];
        TextureSprite textureSprite = (TextureSprite)this.buildDobForKey(dobName);
        // On a failed build yacht and dob stay unset, and no tick subscription is made; the
        // spawner then removes the part.
        if (textureSprite == null) return;
        yacht = new BoatPart(textureSprite);
        channelLayer.addChild(yacht);
        float scale = getVectorScale();
        // Equals 2 * scale, e.g. 3 at scale 1.5.
        yacht.setScale(scale * 4f / 2);
        yacht.setProjector(spawner.getSea().getWaveLayer());
        this.createdDob = yacht;
        this.dob = createdDob;
        // Subscribed here rather than in doAttach; doDetach removes it.
        context.clock.tickSignal.add(tickListener);
    }

    @Override
    protected void doDetach() {
        context.clock.tickSignal.remove(tickListener);
        if (motion != null) {
            motion.cancel();
            motion = null;
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // A weather change refreshes both speed and tint, so a yacht already crossing changes
        // speed mid-way; a light change only refreshes the tint.
        if (delta.allChanged || delta.weatherChanged) update();
        else if (delta.lightChanged) updateLight();
    }

    @Override
    protected void doPlay(boolean play) {
        if (motion != null) motion.setPlay(play);
    }


}
