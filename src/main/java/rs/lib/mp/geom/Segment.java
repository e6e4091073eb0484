/*
 * Holds a 2D line segment as two public, mutable points and computes its delta, length and angle
 * from them on every call instead of caching them.
 */
package rs.lib.mp.geom;

import rs.lib.mp.display.PointF;

public final class Segment {
    private float startX;
    private float startY;
    private float deltaX;
    private float deltaY;
    public PointF start;
    public PointF end;

    /**
     * NaN arguments are replaced with 0. The third and fourth arguments become the end point
     * itself, and the deltas are later computed from the two points.
     */
    public Segment(float startX, float startY, float deltaX, float deltaY) {
        this.startX = startX;
        this.startY = startY;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        if (Float.isNaN(startX)) this.startX = 0f;
        if (Float.isNaN(this.startY)) this.startY = 0f;
        if (Float.isNaN(this.deltaX)) this.deltaX = 0f;
        if (Float.isNaN(this.deltaY)) this.deltaY = 0f;
        start = new PointF(this.startX, this.startY);
        end = new PointF(this.deltaX, this.deltaY);
    }

    /**
     * Gives degrees from -180 to 180; start (0,0) and end (0,1) give atan2(1, 0), which is 90. A
     * zero-length segment divides 0 by 0 and yields NaN.
     */
    public final float getAngle() {
        float dx = getDeltaX();
        float dy = getDeltaY();
        float length = getLength();
        float sin = dy / length;
        float cos = dx / length;
        return (float) ((180 * Math.atan2(sin, cos)) / Math.PI);
    }

    public final float getDeltaX() {
        return end.x - start.x;
    }

    public final float getDeltaY() {
        return end.y - start.y;
    }

    public final float getLength() {
        float dx = getDeltaX();
        float dy = getDeltaY();
        return (float) Math.sqrt((dx * dx + dy * dy));
    }

    /**
     * Changes the end PointF in place, so any holder of that point sees the change.
     */
    public final void setEnd(float x, float y) {
        end.x = x;
        end.y = y;
    }

    public final void setStart(float x, float y) {
        start.x = x;
        start.y = y;
    }

    @Override
    public String toString() {
        return "start=" + start + ", end=" + end;
    }
}
