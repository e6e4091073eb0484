package yo.lib.mp.gl.landscape.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.gl.core.Vector2;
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

    // The shader side of the water, for WaterLayer: its macros, the projection worked out from
    // the camera (computeProjection), the wave and reflection tuning of the water type (or of
    // ice after setIceParameters) and the speeds the wind sets. Clones share the macro set.

    /**
     * Water units between the camera and the water plane (the ripple rays start ORI_Z = 3 units
     * above it).
     */
    private static final float CAMERA_UNITS = 3.0f;

    private Set<String> macros = new HashSet<>();
    private boolean ice;
    private float camY;
    private float angleX;
    private float biasY;
    private float dirZ = 1.0f;
    private float unitsToMeters = 1.0f;
    private float windSpeed = 1.0f;
    private float lfWindSpeed = 1.0f;
    private float waterSpeed = 0.05f;

    public final Set<String> getMacros() {
        return this.macros;
    }

    public final void setMacros(Set<String> macros) {
        Intrinsics.checkNotNullParameter(macros, "macros");
        this.macros = macros;
    }

    /**
     * The flow direction as a unit vector: (0, -1) turned by getFlowDirection() degrees, the way
     * WaterLayer turns the wind direction.
     */
    public final Vector2 getFlowDirectionVector() {
        return new Vector2(0.0f, -1.0f).rotate(this.flowDirection);
    }

    /**
     * Works out the camera for a picture of the given height in pixels: dirZ is the focal length
     * in half picture heights (from the vertical field of view), angleX the pitch that puts the
     * horizon on horizonLevel, biasY the horizon's offset from the picture top in clip units,
     * unitsToMeters the meters in one water unit (the camera altitude over CAMERA_UNITS) and camY
     * the reflection shift in water units.
     */
    public final void computeProjection(int height) {
        if (!Float.isNaN(this.cameraFieldOfViewDegrees)) {
            this.dirZ = (float) (1.0d / Math.tan(Math.toRadians(this.cameraFieldOfViewDegrees) / 2.0d));
        }
        this.biasY = (2.0f * this.horizonLevel) / height;
        this.angleX = (float) Math.atan((1.0f - this.biasY) / this.dirZ);
        if (!Float.isNaN(this.cameraAltitudeMeters)) {
            this.unitsToMeters = this.cameraAltitudeMeters / CAMERA_UNITS;
        }
        this.camY = this.reflectionShift / this.unitsToMeters;
    }

    public final float getCamY() {
        return this.camY;
    }

    public final float getAngleX() {
        return this.angleX;
    }

    public final float getBiasY() {
        return this.biasY;
    }

    public final float getDirZ() {
        return this.dirZ;
    }

    public final float getUnitsToMeters() {
        return this.unitsToMeters;
    }

    /**
     * Switches the tuning to frozen water: flat, opaque and without foam.
     */
    public final void setIceParameters() {
        this.ice = true;
    }

    public final boolean getAllowFoam() {
        return !this.ice && this.type == Type.OCEAN;
    }

    public final boolean getUseRealReflection() {
        return false;
    }

    /**
     * The ripple normal map's file in the "normal" sprite tree folder.
     */
    public final String getNormals() {
        return "normal_0.png";
    }

    public final float getFresnelF0() {
        return this.ice ? 0.3f : (this.type == Type.OCEAN ? 0.1f : 0.15f);
    }

    public final float getWaveHeight() {
        return this.ice ? 0.05f : (this.type == Type.OCEAN ? 0.6f : 0.3f);
    }

    public final float getOpacity() {
        return this.ice ? 1.0f : (this.type == Type.OCEAN ? 0.85f : 0.7f);
    }

    public final float getLengthyReflections() {
        return this.ice ? 0.3f : (this.type == Type.OCEAN ? 0.5f : 0.7f);
    }

    public final float getSmoothReflections() {
        return this.ice ? 0.8f : (this.type == Type.OCEAN ? 0.3f : 0.5f);
    }

    public final float getSmoothReflectionsMax() {
        return 1.0f;
    }

    public final float getReflectionPercent() {
        return this.ice ? 0.5f : 1.0f;
    }

    public final float getWaveFrequency() {
        return this.ice ? 4.0f : (this.type == Type.OCEAN ? 1.0f : 2.0f);
    }

    public final float getLfWaveFrequency() {
        return this.type == Type.OCEAN && !this.ice ? 0.5f : 1.0f;
    }

    public final float getLfWaveHeight() {
        return this.ice ? 0.0f : (this.type == Type.OCEAN ? 1.0f : 0.3f);
    }

    public final float getLfWaveChoppy() {
        return this.ice ? 0.0f : (this.type == Type.OCEAN ? 0.6f : 0.3f);
    }

    public final float getWaterSpeedLf() {
        return this.ice ? 0.0f : 0.02f;
    }

    public final float getWaterSpeed() {
        return this.waterSpeed;
    }

    public final void setWaterSpeed(float waterSpeed) {
        this.waterSpeed = waterSpeed;
    }

    public final float getWindSpeed() {
        return this.windSpeed;
    }

    public final void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    public final float getLfWindSpeed() {
        return this.lfWindSpeed;
    }

    public final void setLfWindSpeed(float lfWindSpeed) {
        this.lfWindSpeed = lfWindSpeed;
    }
}
