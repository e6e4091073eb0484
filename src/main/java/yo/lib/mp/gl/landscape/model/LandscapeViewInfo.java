/*
 * Holds the runtime state of one view of a landscape: an id, an optional WaterInfo and the view
 * manifest it was built from, all tied to the owning LandscapeInfo. setManifest binds a manifest
 * and, when it has water, copies the id and water from it. readJson and writeJson move the id and
 * water to and from JSON, and copy and setContent duplicate them into another instance.
 */
package yo.lib.mp.gl.landscape.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.pattern.Sealable;
import rs.lib.mp.strings.HexUrlUtils;

public final class LandscapeViewInfo extends Sealable {
    public static final Companion Companion = new Companion(null);
    /**
     * isNight compares each instance's id against this value.
     */
    public static String ID_NIGHT = "night";
    private final LandscapeInfo landscapeInfo;
    /**
     * Unset until setManifest runs, and getManifest and toString throw before then.
     */
    private LandscapeViewManifest _manifest;
    private String id;
    private WaterInfo water;

    public LandscapeViewInfo(LandscapeInfo landscapeInfo) {
        Intrinsics.checkNotNullParameter(landscapeInfo, "landscapeInfo");
        this.landscapeInfo = landscapeInfo;
    }

    public final LandscapeInfo getLandscapeInfo() {
        return this.landscapeInfo;
    }

    public final String getId() {
        return this.id;
    }

    public final WaterInfo getWater() {
        return this.water;
    }

    public final void setWater(WaterInfo value) {
        this.water = value;
    }

    public final LandscapeViewManifest getManifest() {
        LandscapeViewManifest landscapeViewManifest = this._manifest;
        if (landscapeViewManifest != null) {
            return landscapeViewManifest;
        }
        Intrinsics.throwUninitializedPropertyAccessException("_manifest");
        throw null;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final boolean isNight() {
        return Intrinsics.areEqual(ID_NIGHT, this.id);
    }

    /**
     * Stores the manifest first. When the manifest has no water the method returns at that point
     * and leaves id and water untouched; otherwise it copies the manifest's id, creates a
     * WaterInfo on first use and points it at the manifest's water.
     */
    public final void setManifest(LandscapeViewManifest value) {
        Intrinsics.checkNotNullParameter(value, "value");
        assertThread();
        assertSeal();
        this._manifest = value;
        WaterManifest water = value.getWater();
        if (water == null) {
            return;
        }
        setId(value.getId());
        WaterInfo waterInfo = getWater();
        if (waterInfo == null) {
            waterInfo = new WaterInfo(this);
            setWater(waterInfo);
        }
        waterInfo.setManifest(water);
    }

    /**
     * The id is always overwritten and becomes null when the key is absent. Water is created
     * lazily and read only when a water object is present, so an existing WaterInfo survives a
     * node without one.
     */
    public final void readJson(JsonObject node) {
        Intrinsics.checkNotNullParameter(node, "node");
        this.id = JsonUtils.INSTANCE.getStringOrNull(node, "id");
        JsonObject object = JsonUtils.INSTANCE.getObject(node, "water");
        if (object != null) {
            WaterInfo waterInfo = this.water;
            if (waterInfo == null) {
                waterInfo = new WaterInfo(this);
                this.water = waterInfo;
            }
            waterInfo.readJson(object);
        }
    }

    /**
     * Water goes into a nested map under the water key, and nothing is written for water when it
     * is null.
     */
    public final void writeJson(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        JsonUtils.INSTANCE.putString(map, "id", this.id);
        WaterInfo waterInfo = this.water;
        if (waterInfo != null) {
            waterInfo.writeJson(JsonUtils.INSTANCE.getOrPutMap(map, "water"));
        }
    }

    /**
     * The copy carries only id and water. Its manifest stays unset, so getManifest on it throws
     * until setManifest is called.
     */
    public final LandscapeViewInfo copy(LandscapeInfo landscapeInfoCopy) {
        Intrinsics.checkNotNullParameter(landscapeInfoCopy, "landscapeInfoCopy");
        assertThread();
        LandscapeViewInfo landscapeViewInfo = new LandscapeViewInfo(landscapeInfoCopy);
        landscapeViewInfo.setContent(this);
        return landscapeViewInfo;
    }

    /**
     * When both sides have water, the existing WaterInfo is reused through setContent. When only
     * the source has water, a copy bound to this instance is created, and when the source has
     * none, water is dropped.
     */
    public final void setContent(LandscapeViewInfo ob) {
        Intrinsics.checkNotNullParameter(ob, "ob");
        assertThread();
        this.id = ob.id;
        WaterInfo waterInfo = ob.water;
        if (waterInfo != null) {
            WaterInfo waterInfo2 = this.water;
            if (waterInfo2 == null) {
                this.water = waterInfo.copy(this);
            } else {
                waterInfo2.setContent(waterInfo);
            }
        } else {
            this.water = null;
        }
    }

    /**
     * Delegates to the owning LandscapeInfo's invalidateAll.
     */
    public final void invalidate() {
        this.landscapeInfo.invalidateAll();
    }

    /**
     * Appends the manifest's own text, indented, after this view's JSON, and throws when no
     * manifest is set.
     */
    @Override
    public String toString() {
        LinkedHashMap map = new LinkedHashMap();
        writeJson(map);
        return JsonUtils.toJsonString(new JsonObject(map)) + HexUrlUtils.INSTANCE.indent(Intrinsics.stringPlus("\nmanifest...\n", getManifest()));
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker constructor) {
            this();
        }
    }
}
