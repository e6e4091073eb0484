/*
 * Holds a zoom scale, which starts at 1, and a pan offset, which starts at (0, 0), for a landscape
 * view. The copy constructor and assign copy these values from another transform.
 */
package yo.lib.mp.gl.landscape.model;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.display.PointF;

public final class LandscapeTransform {
    public float scale = 1.0f;
    private PointF pan = new PointF(0.0f, 0.0f);

    public LandscapeTransform() {
    }

    public LandscapeTransform(LandscapeTransform source) {
        Intrinsics.checkNotNullParameter(source, "source");
        assign(source);
    }

    public final PointF getPan() {
        return this.pan;
    }

    public final void setPan(PointF pan) {
        Intrinsics.checkNotNullParameter(pan, "<set-?>");
        this.pan = pan;
    }

    /**
     * Copies pan's x and y into this object's own PointF instead of taking the source's reference,
     * so later changes to one transform's pan do not reach the other.
     */
    public final void assign(LandscapeTransform t) {
        Intrinsics.checkNotNullParameter(t, "t");
        PointF pan = this.pan;
        PointF sourcePan = t.pan;
        pan.x = sourcePan.x;
        pan.y = sourcePan.y;
        this.scale = t.scale;
    }

    @Override
    public String toString() {
        return "scale=" + this.scale + ", pan=" + this.pan.x + ", " + this.pan.y;
    }
}
