/*
 * Binds one view's water manifest to the mask bounds found on the photo. Only maskRect goes
 * through readJson and writeJson; the manifest is set by setManifest or setContent. copy gives a
 * new WaterInfo for another view and fills it through setContent, which shares the manifest and
 * duplicates the rectangle.
 */
package yo.lib.mp.gl.landscape.model;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.display.Rectangle;
import rs.lib.mp.json.JsonUtils;

/**
 * Water of one landscape view as found on the photo: its manifest and the bounds of the water
 * mask (in 0..1 of the photo), which the photo loader computes once and keeps in the info file.
 */
public final class WaterInfo {
    /**
     * Fixed at construction; copy is the way to give the same water to another view.
     */
    private final LandscapeViewInfo view;
    private WaterManifest manifest;
    private Rectangle maskRect;

    public WaterInfo(LandscapeViewInfo view) {
        Intrinsics.checkNotNullParameter(view, "view");
        this.view = view;
    }

    public final LandscapeViewInfo getView() {
        return this.view;
    }

    public final WaterManifest getManifest() {
        return this.manifest;
    }

    /**
     * Not part of the JSON that readJson and writeJson handle, so it must be set apart from them.
     */
    public final void setManifest(WaterManifest value) {
        this.manifest = value;
    }

    public final Rectangle getMaskRect() {
        return this.maskRect;
    }

    public final void setMaskRect(Rectangle value) {
        this.maskRect = value;
    }

    /**
     * A missing "maskRect" leaves the current one.
     */
    public final void readJson(JsonObject node) {
        Intrinsics.checkNotNullParameter(node, "node");
        JsonObject rect = JsonUtils.INSTANCE.getObject(node, "maskRect");
        if (rect != null) {
            // Keys missing inside the rectangle default to the whole photo, e.g. {"x": 0.2} gives
            // x 0.2, y 0, width 1, height 1.
            this.maskRect = new Rectangle(JsonUtils.INSTANCE.getFloat(rect, "x", 0.0f), JsonUtils.INSTANCE.getFloat(rect, "y", 0.0f), JsonUtils.INSTANCE.getFloat(rect, "width", 1.0f), JsonUtils.INSTANCE.getFloat(rect, "height", 1.0f));
        }
    }

    public final void writeJson(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        Rectangle rect = this.maskRect;
        // With no rectangle nothing is written, not even an empty "maskRect" section.
        if (rect != null) {
            Map<String, JsonElement> m = JsonUtils.INSTANCE.getOrPutMap(map, "maskRect");
            JsonUtils.INSTANCE.putFloat(m, "x", rect.getX());
            JsonUtils.INSTANCE.putFloat(m, "y", rect.getY());
            JsonUtils.INSTANCE.putFloat(m, "width", rect.getWidth());
            JsonUtils.INSTANCE.putFloat(m, "height", rect.getHeight());
        }
    }

    public final WaterInfo copy(LandscapeViewInfo viewCopy) {
        Intrinsics.checkNotNullParameter(viewCopy, "viewCopy");
        WaterInfo dst = new WaterInfo(viewCopy);
        // Content comes from setContent, so the copy gets its own rectangle but the same manifest.
        dst.setContent(this);
        return dst;
    }

    public final void setContent(WaterInfo ob) {
        Intrinsics.checkNotNullParameter(ob, "ob");
        this.manifest = ob.manifest;
        Rectangle rect = ob.maskRect;
        // A new Rectangle is made, so later changes to either object's rectangle do not reach the
        // other; the manifest, by contrast, is the same object in both.
        this.maskRect = rect == null ? null : new Rectangle(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    }
}
