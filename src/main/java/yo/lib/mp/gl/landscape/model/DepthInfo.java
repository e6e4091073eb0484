/*
 * Holds the five float settings of a photo view's depth map: readJson fills them from a JSON node,
 * writeJson puts them back into a map, and copy makes a separate duplicate.
 */
package yo.lib.mp.gl.landscape.model;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * How the depth map of a photo landscape maps to distance: the nearest and farthest depths in
 * meters, and where the horizon starts in the map (horizonStartDepth, 0..1) with its distance and
 * the horizontal shift of the horizon graph.
 */
public final class DepthInfo {
    /**
     * A new DepthInfo has all five fields at 0, so horizonStartDepth is 0 here but 1 after
     * readJson of a node without that key.
     */
    private float nearMeters;
    private float farMeters;
    private float horizonStartDepth;
    private float horizonMeters;
    private float horizonGraphShiftX;

    public final float getNearMeters() {
        return nearMeters;
    }

    public final float getFarMeters() {
        return farMeters;
    }

    public final float getHorizonStartDepth() {
        return horizonStartDepth;
    }

    public final float getHorizonMeters() {
        return horizonMeters;
    }

    public final float getHorizonGraphShiftX() {
        return horizonGraphShiftX;
    }

    public final void readJson(JsonObject node) {
        nearMeters = JsonUtils.INSTANCE.getFloat(node, "nearMeters", 0f);
        farMeters = JsonUtils.INSTANCE.getFloat(node, "farMeters", 0f);
        // Unlike the other four keys, a missing horizonStartDepth reads as 1, the top of its 0..1
        // range, not 0.
        horizonStartDepth = JsonUtils.INSTANCE.getFloat(node, "horizonStartDepth", 1f);
        horizonMeters = JsonUtils.INSTANCE.getFloat(node, "horizonMeters", 0f);
        horizonGraphShiftX = JsonUtils.INSTANCE.getFloat(node, "horizonGraphShiftX", 0f);
    }

    /**
     * All five keys are always written, defaults included, so reading an empty node and writing it
     * back gives horizonStartDepth 1 and the four other keys 0.
     */
    public final void writeJson(Map<String, JsonElement> map) {
        JsonUtils.INSTANCE.putFloat(map, "nearMeters", nearMeters);
        JsonUtils.INSTANCE.putFloat(map, "farMeters", farMeters);
        JsonUtils.INSTANCE.putFloat(map, "horizonStartDepth", horizonStartDepth);
        JsonUtils.INSTANCE.putFloat(map, "horizonMeters", horizonMeters);
        JsonUtils.INSTANCE.putFloat(map, "horizonGraphShiftX", horizonGraphShiftX);
    }

    /**
     * Every field is a primitive float, so the duplicate shares no state with this object.
     */
    public final DepthInfo copy() {
        DepthInfo dst = new DepthInfo();
        dst.nearMeters = nearMeters;
        dst.farMeters = farMeters;
        dst.horizonStartDepth = horizonStartDepth;
        dst.horizonMeters = horizonMeters;
        dst.horizonGraphShiftX = horizonGraphShiftX;
        return dst;
    }
}
