/*
 * Holds one view's settings under its parent manifest. Each setter calls assertSeal from Sealable
 * before it changes a field, while readJson and copy assign fields directly without that call.
 * readJson resets each field it reads to its value or default: level -1, blur NaN, wantSky true.
 * writeJson leaves out the id when null and the levels, blur values and rotation when they hold
 * those defaults, so reading the output back gives the same values. copy rebinds the view to a new
 * parent and duplicates the water and depth sections.
 */
package yo.lib.mp.gl.landscape.model;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.pattern.Sealable;

/**
 * Manifest of one landscape view: its id, size in vector units, horizon and HUD conflict levels,
 * whether it shows the sky (a photo's sky mask blur settings with it), photo rotation and author,
 * and the water, when the view has one. The root node of a manifest is read as its default view.
 * A level of -1 means not set.
 */
public final class LandscapeViewManifest extends Sealable {
    /**
     * Fixed at construction; copy takes the new parent, so a copied view belongs to the copied
     * manifest.
     */
    private final LandscapeManifest parent;
    /**
     * readJson never sets the id, so it keeps what setId gave it; writeJson writes it only when it
     * is non-null.
     */
    private String id;
    private int width;
    private int height;
    /**
     * -1 means not set; isHorizonLevelSet tests for it, and writeJson omits the key in that case.
     */
    private int horizonLevel = -1;
    /**
     * Has no setter; only readJson and copy change it.
     */
    private int hudConflictLevel = -1;
    private boolean wantSky = true;
    private boolean wasSkyAutoMasked;
    /**
     * NaN means no blur; both blur values start NaN and return to NaN through resetMaskBlur.
     */
    private float maskBlurRadius = Float.NaN;
    private float maskBlurScale = Float.NaN;
    private int rotation;
    /**
     * Has no setter; readJson gives 0 for a missing key and copy carries it over.
     */
    private int entranceMode;
    private String photoAuthor;
    private String photoUrl;
    private WaterManifest water;
    private DepthInfo depthInfo;
    /**
     * Kept as the raw JSON section rather than parsed into fields, and written back unchanged.
     */
    private JsonObject parallaxInfo;

    public LandscapeViewManifest(LandscapeManifest parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        this.parent = parent;
    }

    public final LandscapeManifest getParent() {
        return this.parent;
    }

    public final String getId() {
        return this.id;
    }

    /**
     * Like every setter of this class, checks the seal before it changes the field.
     */
    public final void setId(String value) {
        assertSeal();
        this.id = value;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int value) {
        assertSeal();
        this.width = value;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int value) {
        assertSeal();
        this.height = value;
    }

    public final int getHorizonLevel() {
        return this.horizonLevel;
    }

    public final void setHorizonLevel(int value) {
        assertSeal();
        this.horizonLevel = value;
    }

    public final boolean isHorizonLevelSet() {
        return this.horizonLevel != -1;
    }

    public final int getHudConflictLevel() {
        return this.hudConflictLevel;
    }

    public final boolean getWantSky() {
        return this.wantSky;
    }

    public final void setWantSky(boolean value) {
        assertSeal();
        this.wantSky = value;
    }

    public final boolean getWasSkyAutoMasked() {
        return this.wasSkyAutoMasked;
    }

    public final void setWasSkyAutoMasked(boolean value) {
        assertSeal();
        this.wasSkyAutoMasked = value;
    }

    public final float getMaskBlurRadius() {
        return this.maskBlurRadius;
    }

    public final void setMaskBlurRadius(float value) {
        assertSeal();
        this.maskBlurRadius = value;
    }

    public final float getMaskBlurScale() {
        return this.maskBlurScale;
    }

    public final void setMaskBlurScale(float value) {
        assertSeal();
        this.maskBlurScale = value;
    }

    /**
     * Back to no blur: both values NaN.
     */
    public final void resetMaskBlur() {
        assertSeal();
        this.maskBlurRadius = Float.NaN;
        this.maskBlurScale = Float.NaN;
    }

    /**
     * Only the radius is tested, so a radius of 2 with a NaN scale still requires outline blur.
     */
    public final boolean isOutlineBlurRequired() {
        return !Float.isNaN(this.maskBlurRadius);
    }

    /**
     * How the view comes in when it becomes current: 0 waits a moment before fading in.
     */
    public final int getEntranceMode() {
        return this.entranceMode;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final String getPhotoAuthor() {
        return this.photoAuthor;
    }

    public final String getPhotoUrl() {
        return this.photoUrl;
    }

    public final WaterManifest getWater() {
        return this.water;
    }

    /**
     * Depth map description of a photo view, null when the view has no depth map.
     */
    public final DepthInfo getDepthInfo() {
        return this.depthInfo;
    }

    /**
     * The "parallaxInfo" section as read, null when the view has no parallax map.
     */
    public final JsonObject getParallaxInfo() {
        return this.parallaxInfo;
    }

    /**
     * Stores the given object itself; only copy clones the water manifest.
     */
    public final void setWater(WaterManifest value) {
        assertSeal();
        this.water = value;
    }

    /**
     * Missing keys keep the defaults; numbers may be written as strings ("960").
     */
    public final void readJson(JsonObject node) {
        // Each field except id and parent is overwritten, so a key missing from this node wipes
        // out what an earlier read gave it.
        Intrinsics.checkNotNullParameter(node, "node");
        this.width = JsonUtils.INSTANCE.getInt(node, "width", 0);
        this.height = JsonUtils.INSTANCE.getInt(node, "height", 0);
        this.horizonLevel = JsonUtils.INSTANCE.getInt(node, "horizonLevel", -1);
        this.hudConflictLevel = JsonUtils.INSTANCE.getInt(node, "hudConflictLevel", -1);
        this.wantSky = JsonUtils.INSTANCE.getBoolean(node, "wantSky", true);
        this.wasSkyAutoMasked = JsonUtils.INSTANCE.getBoolean(node, "wasSkyAutoMasked", false);
        this.maskBlurRadius = JsonUtils.INSTANCE.getFloat(node, "maskBlurRadius", Float.NaN);
        this.maskBlurScale = JsonUtils.INSTANCE.getFloat(node, "maskBlurScale", Float.NaN);
        this.rotation = JsonUtils.INSTANCE.getInt(node, "rotation", 0);
        this.photoAuthor = JsonUtils.INSTANCE.getStringOrNull(node, "photoAuthor");
        this.photoUrl = JsonUtils.INSTANCE.getStringOrNull(node, "photoUrl");
        this.entranceMode = JsonUtils.INSTANCE.getInt(node, "entranceMode", 0);
        // The water manifest is replaced by a new one or by null, so a node without "water"
        // removes the previous water.
        JsonObject waterNode = JsonUtils.INSTANCE.getObject(node, "water");
        WaterManifest waterManifest = null;
        if (waterNode != null) {
            waterManifest = new WaterManifest();
            waterManifest.readJson(waterNode);
        }
        this.water = waterManifest;
        JsonObject depthNode = JsonUtils.INSTANCE.getObject(node, "depthInfo");
        DepthInfo depth = null;
        if (depthNode != null) {
            depth = new DepthInfo();
            depth.readJson(depthNode);
        }
        this.depthInfo = depth;
        // Stored as the JSON object itself, with no check of its content.
        this.parallaxInfo = JsonUtils.INSTANCE.getObject(node, "parallaxInfo");
    }

    /**
     * Writes into the given map, which for the default view is the manifest's own top level.
     */
    public final void writeJson(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        if (this.id != null) {
            JsonUtils.INSTANCE.putString(map, "id", this.id);
        }
        JsonUtils.INSTANCE.putInt(map, "width", this.width);
        JsonUtils.INSTANCE.putInt(map, "height", this.height);
        // Not-set levels are left out, and a missing key reads back as -1, so the round trip keeps
        // them unset.
        if (this.horizonLevel != -1) {
            JsonUtils.INSTANCE.putInt(map, "horizonLevel", this.horizonLevel);
        }
        if (this.hudConflictLevel != -1) {
            JsonUtils.INSTANCE.putInt(map, "hudConflictLevel", this.hudConflictLevel);
        }
        // The last argument is the same default that readJson uses for the key.
        JsonUtils.INSTANCE.putBoolean(map, "wantSky", this.wantSky, true);
        JsonUtils.INSTANCE.putBoolean(map, "wasSkyAutoMasked", this.wasSkyAutoMasked, false);
        // NaN is never written; a missing key reads back as NaN, so "no blur" survives a save and
        // reload.
        if (!Float.isNaN(this.maskBlurRadius)) {
            JsonUtils.INSTANCE.putFloat(map, "maskBlurRadius", this.maskBlurRadius);
        }
        if (!Float.isNaN(this.maskBlurScale)) {
            JsonUtils.INSTANCE.putFloat(map, "maskBlurScale", this.maskBlurScale);
        }
        // A rotation of 0 is omitted and reads back as 0.
        if (this.rotation != 0) {
            JsonUtils.INSTANCE.putInt(map, "rotation", this.rotation);
        }
        if (this.photoAuthor != null) {
            JsonUtils.INSTANCE.putString(map, "photoAuthor", this.photoAuthor);
        }
        if (this.photoUrl != null) {
            JsonUtils.INSTANCE.putString(map, "photoUrl", this.photoUrl);
        }
        // Water and depth go into nested maps under their own keys, got or created through
        // getOrPutMap.
        WaterManifest waterManifest = this.water;
        if (waterManifest != null) {
            waterManifest.writeJson(JsonUtils.INSTANCE.getOrPutMap(map, "water"));
        }
        if (this.depthInfo != null) {
            this.depthInfo.writeJson(JsonUtils.INSTANCE.getOrPutMap(map, "depthInfo"));
        }
        if (this.parallaxInfo != null) {
            // Written back as the same object that readJson kept.
            JsonUtils.INSTANCE.putObject(map, "parallaxInfo", this.parallaxInfo);
        }
    }

    /**
     * Copy owned by the given manifest; not sealed.
     */
    public final LandscapeViewManifest copy(LandscapeManifest parentCopy) {
        Intrinsics.checkNotNullParameter(parentCopy, "parentCopy");
        LandscapeViewManifest dst = new LandscapeViewManifest(parentCopy);
        dst.id = this.id;
        dst.width = this.width;
        dst.height = this.height;
        dst.horizonLevel = this.horizonLevel;
        dst.hudConflictLevel = this.hudConflictLevel;
        dst.wantSky = this.wantSky;
        dst.wasSkyAutoMasked = this.wasSkyAutoMasked;
        dst.maskBlurRadius = this.maskBlurRadius;
        dst.maskBlurScale = this.maskBlurScale;
        dst.rotation = this.rotation;
        dst.entranceMode = this.entranceMode;
        dst.photoAuthor = this.photoAuthor;
        dst.photoUrl = this.photoUrl;
        WaterManifest waterManifest = this.water;
        // Water is cloned and depth info copied, so changes to the copy's water or depth leave
        // this view's alone.
        dst.water = waterManifest == null ? null : waterManifest.clone();
        dst.depthInfo = this.depthInfo == null ? null : this.depthInfo.copy();
        // Shared rather than copied; a kotlinx JsonObject is a read-only map.
        dst.parallaxInfo = this.parallaxInfo;
        return dst;
    }

    /**
     * The photo's turn in degrees, as the editor's rotate screen sets it.
     */
    public final void setRotation(int value) {
        // Checks the seal; readJson gives 0 for a missing key and writeJson leaves 0 out.
        assertSeal();
        this.rotation = value;
    }
}
