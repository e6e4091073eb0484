/*
 * Mutable x/y float pair; copyFrom overwrites both fields in place instead of allocating a new
 * point.
 */
package rs.lib.mp.display;

public final class Point2 {
    public float x = 0.0f;
    public float y = 0.0f;

    public Point2() {
    }

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Point2 ob) {
        this.x = ob.x;
        this.y = ob.y;
    }
}
