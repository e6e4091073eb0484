package yo.lib.mp.gl.landscape.model;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Water of a landscape view as its manifest describes it: the kind of water, its horizon level,
 * the camera it is seen from (altitude in meters, vertical field of view in degrees), the
 * reflection shift, how its flow direction is chosen and its color. With "oceanFlowDirectionDegrees"
 * the flow is fixed to that direction.
 */
public final class WaterManifest implements Cloneable {
    public enum Type {
        OCEAN,
        LAKE
    }

    public enum FlowDirectionType {
        WIND,
        FIXED,
        SEMICIRCLE
    }

    private Type type = Type.LAKE;
    private float horizonLevel;
    private float cameraAltitudeMeters = Float.NaN;
    private float cameraFieldOfViewDegrees = Float.NaN;
    private float reflectionShift;
    private FlowDirectionType flowDirectionType = FlowDirectionType.WIND;
    private float flowDirection;
    private String color;

    public final Type getType() {
        return this.type;
    }

    public final float getHorizonLevel() {
        return this.horizonLevel;
    }

    public final float getCameraAltitudeMeters() {
        return this.cameraAltitudeMeters;
    }

    public final float getCameraFieldOfViewDegrees() {
        return this.cameraFieldOfViewDegrees;
    }

    public final float getReflectionShift() {
        return this.reflectionShift;
    }

    public final FlowDirectionType getFlowDirectionType() {
        return this.flowDirectionType;
    }

    /**
     * Flow direction in degrees, for FIXED flow.
     */
    public final float getFlowDirection() {
        return this.flowDirection;
    }

    public final String getColor() {
        return this.color;
    }

    public final void readJson(JsonObject node) {
        Intrinsics.checkNotNullParameter(node, "node");
        this.type = "ocean".equals(JsonUtils.INSTANCE.getStringOrNull(node, "type")) ? Type.OCEAN : Type.LAKE;
        this.horizonLevel = JsonUtils.INSTANCE.getFloat(node, "horizonLevel", 0.0f);
        this.cameraAltitudeMeters = JsonUtils.INSTANCE.getFloat(node, "cameraAltitudeMeters", Float.NaN);
        this.cameraFieldOfViewDegrees = JsonUtils.INSTANCE.getFloat(node, "cameraFieldOfViewDegrees", Float.NaN);
        this.reflectionShift = JsonUtils.INSTANCE.getFloat(node, "reflectionShift", 0.0f);
        float direction = JsonUtils.INSTANCE.getFloat(node, "oceanFlowDirectionDegrees", Float.NaN);
        if (Float.isNaN(direction)) {
            this.flowDirectionType = FlowDirectionType.WIND;
            this.flowDirection = 0.0f;
        } else {
            this.flowDirectionType = FlowDirectionType.FIXED;
            this.flowDirection = direction;
        }
        this.color = JsonUtils.INSTANCE.getStringOrNull(node, "color");
    }

    public final void writeJson(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        JsonUtils.INSTANCE.putString(map, "type", this.type == Type.OCEAN ? "ocean" : "lake");
        JsonUtils.INSTANCE.putFloat(map, "horizonLevel", this.horizonLevel);
        if (!Float.isNaN(this.cameraAltitudeMeters)) {
            JsonUtils.INSTANCE.putFloat(map, "cameraAltitudeMeters", this.cameraAltitudeMeters);
        }
        if (!Float.isNaN(this.cameraFieldOfViewDegrees)) {
            JsonUtils.INSTANCE.putFloat(map, "cameraFieldOfViewDegrees", this.cameraFieldOfViewDegrees);
        }
        JsonUtils.INSTANCE.putFloat(map, "reflectionShift", this.reflectionShift);
        if (this.flowDirectionType == FlowDirectionType.FIXED) {
            JsonUtils.INSTANCE.putFloat(map, "oceanFlowDirectionDegrees", this.flowDirection);
        }
        if (this.color != null) {
            JsonUtils.INSTANCE.putString(map, "color", this.color);
        }
    }

    @Override
    public WaterManifest clone() {
        try {
            return (WaterManifest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
