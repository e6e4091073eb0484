/*
 * Assembles the sea scene: the water, the yacht, cutter and motor vessel spawners, masts, a beacon
 * and the static steep layers, all added in the constructor. It owns the wave ScaleTransform that
 * vessels use as their projector. On attach it builds one channel container per vesselConfigs
 * entry, which spawners reach by slot index through getChannelClips, and detach removes them.
 */
package app.seaside.props;

import app.landscape.LandscapePart;

import rs.lib.mp.Flags;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.gl.ScaleTransform;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class SeaLandscapePart extends LandscapePart {
    public static float parallaxDistance = 800;
    public static float horizonOffset = 120;
    /**
     * Distances for the steep1_mc, steep2_mc and steep3_mc layers, paired by index plus one in the
     * constructor loop.
     */
    public static final float[] steepDistances = new float[]{600, 680, 1500};
    /**
     * One zone per slot; the slot index is shared by the channel clips, yachts (slots 0 to 2) and
     * motor vessels (slot 3). A non-null anchorName names the clip a channel is inserted before,
     * and null appends the channel.
     */
    public static SpawnZone[] vesselConfigs = new SpawnZone[]{
            new SpawnZone(76.3f, 895.3f, 0, 0, 265, 655, null),
            new SpawnZone(71.3f, 851.3f, 0, 0, 785, 800, "steep1_mc"),
            new SpawnZone(76.3f, 613.3f, 0, 0, 1055, 1535, "steep2_mc"),
            new SpawnZone(51.300003f, 514.3f, 0, 0, 2200, 2200, "steep3_mc")
    };
    /**
     * Vessels set their world Y to this value times the vector scale.
     */
    public static float seaLevel = 200;
    private MastsPart foamPart;
    private YachtSpawner yachtSpawner;
    private CutterSpawner skyPart;
    private MotorVesselSpawner vesselSpawner;
    private SeaWaterPart waterPart;
    private BeaconPart birdsPart;
    private DisplayObjectContainer[] channelClips;

    private ScaleTransform waveLayer;

    public SeaLandscapePart() {
        super("sea_mc");
        // The same transform is handed to every BoatPart through getWaveLayer.
        waveLayer = new ScaleTransform();
        waveLayer.setBase(horizonOffset);
        waveLayer.setCurrent(150);
        setParallaxDistance(parallaxDistance);
        waterPart = new SeaWaterPart();
        add(waterPart);
        yachtSpawner = new YachtSpawner();
        add(yachtSpawner);
        skyPart = new CutterSpawner();
        add(skyPart);
        vesselSpawner = new MotorVesselSpawner();
        add(vesselSpawner);
        foamPart = new MastsPart();
        add(foamPart);
        birdsPart = new BeaconPart();
        // In static mode the beacon does not play and is fixed at one angle.
        if (Flags.staticMode) {
            birdsPart.setPlay(false);
            birdsPart.setAngle(350);
        }
        add(birdsPart);

        for (int i = 0; i < steepDistances.length; i++) {
            float distance = steepDistances[i];
            // E.g. i = 0 builds "steep1_mc" at distance 600.
            StaticObjectPart stoneLayerPart = new StaticObjectPart("steep" + (i + 1) + "_mc", distance);
            add(stoneLayerPart);
        }
    }

    public ScaleTransform getWaveLayer() {
        return waveLayer;
    }

    public DisplayObjectContainer[] getChannelClips() {
        return channelClips;
    }

    @Override
    protected void doAttach() {
        DisplayObjectContainer dob = this.getContainer();
        // Rebuilt on every attach, with one entry per zone (four).
        channelClips = new DisplayObjectContainer[vesselConfigs.length];
        for (int i = 0; i < vesselConfigs.length; i++) {
            SpawnZone vesselConfig = vesselConfigs[i];
            String name = "channel" + (i + 1) + "_mc";
            DisplayObjectContainer channel = new DisplayObjectContainer();
            channel.name = name;
            String anchorName = vesselConfig.anchorName;
            if (anchorName != null) {
                DisplayObject anchor = dob.getChildByNameOrNull(anchorName);
                int index = dob.getChildren().indexOf(anchor);
                // Placing the channel at the anchor's index puts it before the anchor in child
                // order.
                dob.addChildAt(channel, index);
            } else {
                dob.addChild(channel);
            }
            channelClips[i] = channel;
        }
    }

    @Override
    protected void doDetach() {
        // Each channel is detached from whatever parent holds it, and an empty array is left, so
        // getChannelClips returns length 0 until the next attach.
        for (int i = 0; i < channelClips.length; i++) {
            DisplayObject channel = channelClips[i];
            channel.parent.removeChild(channel);
        }
        channelClips = new DisplayObjectContainer[0];
    }
}
