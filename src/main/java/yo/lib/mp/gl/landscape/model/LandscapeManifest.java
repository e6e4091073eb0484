/*
 * Holds a landscape's description (name, type, version numbers, publishing and vertical pan
 * settings, a pivot and size for each orientation, and an ordered list of view manifests) and
 * moves it to and from JSON. Reading goes through readJson, which fills the top-level fields,
 * builds OrientationInfo entries from the portrait and landscape keys, and rebuilds the views list
 * with the root object as the first view. deserialize then seals the result, and doSeal passes the
 * seal down to every view and to each orientation entry that is present. writeJson emits the
 * top-level fields and merges only the first view into the same map. Many accessors call
 * assertThread, and the name, type and orientation setters also call assertSeal.
 */
package yo.lib.mp.gl.landscape.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.PointF;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.pattern.Sealable;

public final class LandscapeManifest extends Sealable {
    /**
     * A new manifest starts with this formatVersion, but readJson uses 1 when the key is absent.
     */
    public static final int CURRENT_FORMAT_VERSION = 2;
    public static final Companion Companion = new Companion(null);
    private boolean isPublishingAllowed;
    private String name;
    private String type;
    private int version;
    /**
     * Holds one entry after construction, and readJson adds at least the root view. Index 0 is the
     * default view, and each entry is built with this manifest as its parent.
     */
    private final ArrayList<LandscapeViewManifest> views;
    private int formatVersion;
    public boolean isPanDownAllowed;
    /**
     * Both pan limits are NaN when unset: the constructor starts them at NaN and readJson falls
     * back to NaN when a key is missing.
     */
    private float yMinPan;
    private float yMaxPan;
    /**
     * Stays null until it is set or read, and readJson leaves it null when the orientation key is
     * absent or its undisclosedSize lacks a width.
     */
    private OrientationInfo portraitInfo;
    private OrientationInfo landscapeInfo;
    /**
     * Starts at -1 and takes no part in copy, readJson or writeJson.
     */
    public int drawableId;
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";

    /**
     * Returns null when the key is missing. Otherwise the pivot's x and y are read as ints with
     * default 0, and the undisclosedSize components are rounded to the nearest int, so a width of
     * 719.6 becomes 720. An undisclosedSize object without a width is logged to CrashReporter
     * rather than thrown, and the whole entry is dropped by returning null.
     */
    private OrientationInfo readOrientationJson(JsonObject json, String key) {
        assertThread();
        OrientationInfo dst = null;
        JsonElement o = JsonUtils.INSTANCE.getElementOrNull(json, key);
        if (o != null) {
            JsonElement pivot = JsonUtils.INSTANCE.getElementOrNull(o, "pivot");
            dst = new OrientationInfo();
            dst.setPivot(new PointF(JsonUtils.INSTANCE.getInt(pivot, "x", 0), JsonUtils.INSTANCE.getInt(pivot, "y", 0)));
            JsonElement undisclosedSize = JsonUtils.INSTANCE.getElementOrNull(o, KEY_UNDISCLOSED_SIZE);
            Point2 us = new Point2();
            if (undisclosedSize != null && !JsonUtils.INSTANCE.hasKey(undisclosedSize, KEY_WIDTH)) {
                CrashReporter.Companion.logException(new IllegalStateException("width missing"));
                return null;
            }
            us.x = MathKt.roundToInt(JsonUtils.INSTANCE.getFloat(undisclosedSize, KEY_WIDTH));
            us.y = MathKt.roundToInt(JsonUtils.INSTANCE.getFloat(undisclosedSize, KEY_HEIGHT));
            dst.setUndisclosedSize(us);
        }
        return dst;
    }

    /**
     * Throws IndexOutOfBoundsException only if the list was emptied through getViews, because the
     * constructor and readJson both leave at least one view.
     */
    public final LandscapeViewManifest getDefaultView() {
        LandscapeViewManifest landscapeViewManifest = views.get(0);
        Intrinsics.checkNotNullExpressionValue(landscapeViewManifest, "views[0]");
        return landscapeViewManifest;
    }

    /**
     * Scans the views in order and compares ids with Intrinsics.areEqual. It stops at the first
     * match, so duplicate ids still give true.
     */
    public final boolean hasView(String viewId) {
        Object view;
        Intrinsics.checkNotNullParameter(viewId, "viewId");
        assertThread();
        Iterator<LandscapeViewManifest> it = this.views.iterator();
        while (true) {
            if (!it.hasNext()) {
                view = null;
                break;
            }
            view = it.next();
            if (Intrinsics.areEqual(((LandscapeViewManifest) view).getId(), viewId)) {
                break;
            }
        }
        return (LandscapeViewManifest) view != null;
    }

    /**
     * Skips the write when the value is unchanged, but assertSeal and assertThread run first, so
     * even a no-op call is checked.
     */
    public final void setType(String value) {
        assertSeal();
        assertThread();
        if (Intrinsics.areEqual(this.type, value)) {
            return;
        }
        this.type = value;
    }

    public final int getFormatVersion() {
        return this.formatVersion;
    }

    private final void setLandscapeInfo(OrientationInfo value) {
        assertSeal();
        assertThread();
        this.landscapeInfo = value;
    }

    private final void setPortraitInfo(OrientationInfo value) {
        assertSeal();
        assertThread();
        this.portraitInfo = value;
    }

    /**
     * Clears both orientation entries through the private setters, so it passes the same
     * assertSeal check as setOrientationInfo.
     */
    public final void resetDisplayModeParams() {
        assertThread();
        setLandscapeInfo(null);
        setPortraitInfo(null);
    }

    public final ArrayList<LandscapeViewManifest> getViews() {
        return this.views;
    }

    public final boolean isPublishingAllowed() {
        return this.isPublishingAllowed;
    }

    /**
     * Unlike setName and setType, this setter writes without assertSeal or assertThread.
     */
    public final void setPublishingAllowed(boolean value) {
        this.isPublishingAllowed = value;
    }

    public final String getName() {
        assertThread();
        return this.name;
    }

    public final void setName(String value) {
        assertThread();
        assertSeal();
        if (Intrinsics.areEqual(this.name, value)) {
            return;
        }
        this.name = value;
    }

    public final String getType() {
        assertThread();
        return this.type;
    }

    public final int getVersion() {
        return this.version;
    }

    public final float getYMaxPan() {
        return this.yMaxPan;
    }

    public final float getYMinPan() {
        return this.yMinPan;
    }

    /**
     * Adds one default view so that getDefaultView works before any readJson. formatVersion starts
     * at the current format (2).
     */
    public LandscapeManifest() {
        this.views = new ArrayList<>();
        this.version = 1;
        this.formatVersion = 2;
        this.isPanDownAllowed = true;
        this.yMinPan = Float.NaN;
        this.yMaxPan = Float.NaN;
        this.drawableId = -1;
        this.views.add(new LandscapeViewManifest(this));
    }

    /**
     * Orientation 1 is portrait and 2 is landscape. Any other value sets nothing and throws
     * IllegalArgumentException; for example, 0 gives the message orientation=0.
     */
    public final void setOrientationInfo(int orientation, OrientationInfo value) {
        assertSeal();
        assertThread();
        if (orientation == 1) {
            setPortraitInfo(value);
        }
        if (orientation == 2) {
            setLandscapeInfo(value);
        }
        if (orientation != 1 && orientation != 2) {
            throw new IllegalArgumentException(Intrinsics.stringPlus("orientation=", Integer.valueOf(orientation)));
        }
    }

    /**
     * Uses the same 1/2 mapping as setOrientationInfo and returns null when that orientation was
     * never set or read.
     */
    public final LandscapeManifest.OrientationInfo getOrientationInfo(int orientation) {
        assertThread();
        if (orientation == 1) {
            return this.portraitInfo;
        }
        if (orientation == 2) {
            return this.landscapeInfo;
        }
        throw new IllegalArgumentException(Intrinsics.stringPlus("orientation=", Integer.valueOf(orientation)));
    }

    public final void setYMinPan(float f) {
        this.yMinPan = f;
    }

    public final void setYMaxPan(float f) {
        this.yMaxPan = f;
    }

    /**
     * Cascades the seal to each view and to whichever orientation entries are non-null.
     */
    @Override
    protected void doSeal() {
        Iterator<LandscapeViewManifest> it = this.views.iterator();
        while (it.hasNext()) {
            ((LandscapeViewManifest) it.next()).seal();
        }
        OrientationInfo orientationInfo = this.portraitInfo;
        if (orientationInfo != null) {
            orientationInfo.seal();
        }
        OrientationInfo orientationInfo2 = this.landscapeInfo;
        if (orientationInfo2 != null) {
            orientationInfo2.seal();
        }
    }

    /**
     * The constructor's default view is cleared and replaced by copies of each view, re-parented
     * to dst. Orientation entries are copied with OrientationInfo.copy rather than shared.
     */
    public final LandscapeManifest copy() {
        assertThread();
        LandscapeManifest dst = new LandscapeManifest();
        dst.isPublishingAllowed = this.isPublishingAllowed;
        dst.version = this.version;
        dst.formatVersion = this.formatVersion;
        dst.setType(getType());
        dst.setName(getName());
        dst.isPanDownAllowed = this.isPanDownAllowed;
        dst.yMinPan = this.yMinPan;
        dst.yMaxPan = this.yMaxPan;
        OrientationInfo orientationInfo = this.portraitInfo;
        dst.setPortraitInfo(orientationInfo == null ? null : orientationInfo.copy());
        OrientationInfo orientationInfo2 = this.landscapeInfo;
        dst.setLandscapeInfo(orientationInfo2 != null ? orientationInfo2.copy() : null);
        dst.views.clear();
        Iterator<LandscapeViewManifest> it = this.views.iterator();
        while (it.hasNext()) {
            dst.getViews().add(((LandscapeViewManifest) it.next()).copy(dst));
        }
        return dst;
    }

    /**
     * Missing keys fall back to defaults: type to picture, version and formatVersion to 1, panDown
     * to true, allowPublish to false, and the pan limits to NaN. deserialize calls this before
     * seal(), since the name, type and orientation setters call assertSeal.
     */
    public final void readJson(JsonObject node) {
        Intrinsics.checkNotNullParameter(node, "node");
        assertThread();
        String type = JsonUtils.INSTANCE.getStringOrNull(node, "type");
        if (type == null) {
            type = "picture";
        }
        this.isPublishingAllowed = JsonUtils.INSTANCE.getBoolean(node, "allowPublish", false);
        setName(JsonUtils.INSTANCE.getString(node, "name", null));
        setType(type);
        this.version = JsonUtils.INSTANCE.getInt(node, "version", 1);
        this.formatVersion = JsonUtils.INSTANCE.getInt(node, "formatVersion", 1);
        this.isPanDownAllowed = JsonUtils.INSTANCE.getBoolean(node, "panDown", true);
        this.yMinPan = JsonUtils.INSTANCE.getFloat(node, "yMinPan", Float.NaN);
        this.yMaxPan = JsonUtils.INSTANCE.getFloat(node, "yMaxPan", Float.NaN);
        setPortraitInfo(readOrientationJson(node, "portrait"));
        setLandscapeInfo(readOrientationJson(node, "landscape"));
        // Any previous views, including the constructor's default one, are discarded. The root
        // object itself is then read as the first view, with no id set here.
        this.views.clear();
        LandscapeViewManifest landscapeViewManifest = new LandscapeViewManifest(this);
        landscapeViewManifest.readJson(node);
        this.views.add(landscapeViewManifest);
        JsonArray array = JsonUtils.INSTANCE.getArray(node, "views");
        if (array != null) {
            int size = array.size();
            for (int i = 0; i < size; i++) {
                // Each array element must be a JSON object, because getJsonObject fails on any
                // other element type. Its id is set before the view reads the rest of the element.
                JsonObject asJsonObject = JsonElementKt.getJsonObject(array.get(i));
                final LandscapeViewManifest landscapeViewManifest2 = new LandscapeViewManifest(this);
                landscapeViewManifest2.setId(JsonUtils.INSTANCE.getStringOrNull(asJsonObject, "id"));
                landscapeViewManifest2.readJson(asJsonObject);
                this.views.add(landscapeViewManifest2);
            }
        }
        if (!(this.views.size() != 0)) {
            throw new IllegalStateException("myViews size is 0");
        }
    }

    /**
     * Parses the string, fills the fields and then seals, so the setters that call assertSeal run
     * against a sealed manifest afterwards.
     */
    public final void deserialize(String string) {
        Intrinsics.checkNotNullParameter(string, "string");
        readJson(JsonElementKt.getJsonObject(JsonUtils.INSTANCE.parseJson(string)));
        seal();
    }

    /**
     * Nests pivot and undisclosedSize maps under the given key and rounds each component to an
     * int, so a pivot x of 12.6 is written as 13. It throws RuntimeException("width missing") when
     * the stored width is NaN, before the size map is created.
     */
    private final void writeOrientationJson(OrientationInfo orientationInfo, Map<String, JsonElement> map, String key) {
        assertThread();
        Map lm = JsonUtils.INSTANCE.getOrPutMap(map, key);
        Map lm2 = JsonUtils.INSTANCE.getOrPutMap(lm, "pivot");
        JsonUtils.INSTANCE.putInt(lm2, "x", MathKt.roundToInt(orientationInfo.getPivot().x));
        JsonUtils.INSTANCE.putInt(lm2, "y", MathKt.roundToInt(orientationInfo.getPivot().y));
        if (Float.isNaN(orientationInfo.getUndisclosedSize().x)) {
            throw new RuntimeException("width missing");
        }
        Map lm3 = JsonUtils.INSTANCE.getOrPutMap(lm, KEY_UNDISCLOSED_SIZE);
        JsonUtils.INSTANCE.putInt(lm3, KEY_WIDTH, MathKt.roundToInt(orientationInfo.getUndisclosedSize().x));
        JsonUtils.INSTANCE.putInt(lm3, KEY_HEIGHT, MathKt.roundToInt(orientationInfo.getUndisclosedSize().y));
    }

    /**
     * Writes a fixed placeholder id string, the top-level fields and whichever orientation entries
     * exist. views[0] then merges its own fields into the same map, and this method writes no
     * other view.
     */
    public final void writeJson(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        assertThread();
        JsonUtils.INSTANCE.putString(map, "id", "#missing-on-purpose");
        JsonUtils.INSTANCE.putBoolean(map, "allowPublish", this.isPublishingAllowed, false);
        JsonUtils.INSTANCE.putInt(map, "version", this.version);
        JsonUtils.INSTANCE.putInt(map, "formatVersion", this.formatVersion);
        JsonUtils.INSTANCE.putString(map, "type", getType());
        JsonUtils.INSTANCE.putString(map, "name", getName());
        JsonUtils.INSTANCE.putBoolean(map, "panDown", this.isPanDownAllowed, false);
        JsonUtils.INSTANCE.putFloat(map, "yMinPan", this.yMinPan);
        JsonUtils.INSTANCE.putFloat(map, "yMaxPan", this.yMaxPan);
        OrientationInfo orientationInfo = this.portraitInfo;
        if (orientationInfo != null) {
            writeOrientationJson(orientationInfo, map, "portrait");
        }
        OrientationInfo orientationInfo2 = this.landscapeInfo;
        if (orientationInfo2 != null) {
            writeOrientationJson(orientationInfo2, map, "landscape");
        }
        this.views.get(0).writeJson(map);
    }

    /**
     * Gives the same output as toString but skips assertThread. LinkedHashMap keeps the written
     * key order in the resulting JSON.
     */
    public final String serializeToString() {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        writeJson(linkedHashMap);
        return JsonUtils.toJsonString(new JsonObject(linkedHashMap));
    }

    @Override
    public String toString() {
        assertThread();
        LinkedHashMap map = new LinkedHashMap();
        writeJson(map);
        return JsonUtils.toJsonString(new JsonObject(map));
    }

    /**
     * Holds a pivot and an undisclosed size for one orientation. Both fields are unset until their
     * setters run, and before that the getters throw UninitializedPropertyAccessException.
     */
    public static final class OrientationInfo extends Sealable {
        private PointF _pivot;
        private Point2 _undisclosedSize;

        public final PointF getPivot() {
            assertThread();
            PointF pivot = this._pivot;
            if (pivot != null) {
                return pivot;
            }
            Intrinsics.throwUninitializedPropertyAccessException("_pivot");
            throw null;
        }

        public final void setPivot(PointF value) {
            Intrinsics.checkNotNullParameter(value, "value");
            assertThread();
            assertSeal();
            this._pivot = value;
        }

        public final Point2 getUndisclosedSize() {
            assertThread();
            Point2 size = this._undisclosedSize;
            if (size != null) {
                return size;
            }
            Intrinsics.throwUninitializedPropertyAccessException("_undisclosedSize");
            throw null;
        }

        public final void setUndisclosedSize(Point2 value) {
            Intrinsics.checkNotNullParameter(value, "value");
            assertThread();
            assertSeal();
            this._undisclosedSize = value;
        }

        /**
         * Copies only the fields that are set, each into a fresh PointF or Point2 through
         * copyFrom, so the copy shares no point object with this one. Unset fields stay unset.
         */
        public final OrientationInfo copy() {
            OrientationInfo dst = new OrientationInfo();
            if (this._pivot != null) {
                dst._pivot = new PointF();
                PointF pivot = dst._pivot;
                if (pivot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_pivot");
                    throw null;
                }
                PointF sourcePivot = this._pivot;
                if (sourcePivot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_pivot");
                    throw null;
                }
                pivot.copyFrom(sourcePivot);
            }
            if (this._undisclosedSize != null) {
                dst._undisclosedSize = new Point2();
                Point2 size = dst._undisclosedSize;
                if (size == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_undisclosedSize");
                    throw null;
                }
                Point2 sourceSize = this._undisclosedSize;
                if (sourceSize == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_undisclosedSize");
                    throw null;
                }
                size.copyFrom(sourceSize);
            }
            return dst;
        }

        /**
         * The same instance is equal without reading any field. Otherwise the rounded pivot and
         * size components are compared, so pivot x values 10.2 and 9.8 both round to 10 and count
         * as equal. Throws if either side has an unset field.
         */
        @Override
        public boolean equals(Object other) {
            return (other instanceof OrientationInfo) && (this == other || (MathKt.roundToInt(getPivot().x) == MathKt.roundToInt(((OrientationInfo) other).getPivot().x) && MathKt.roundToInt(getPivot().y) == MathKt.roundToInt(((OrientationInfo) other).getPivot().y) && MathKt.roundToInt(getUndisclosedSize().y) == MathKt.roundToInt(((OrientationInfo) other).getUndisclosedSize().y) && MathKt.roundToInt(getUndisclosedSize().x) == MathKt.roundToInt(((OrientationInfo) other).getUndisclosedSize().x)));
        }

        /**
         * Combines the pivot and size hash codes as pivot * 31 + size, and throws when either
         * field is unset.
         */
        @Override
        public int hashCode() {
            return (getPivot().hashCode() * 31) + getUndisclosedSize().hashCode();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker constructor) {
            this();
        }
    }
}
