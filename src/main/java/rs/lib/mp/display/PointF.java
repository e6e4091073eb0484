/*
 * A mutable pair of float coordinates used as an output holder; set and copyFrom overwrite both
 * fields in place, and toString formats them for logs.
 */
package rs.lib.mp.display;

public final class PointF {
    public float x;
    public float y;

    public PointF() {
        this.x = 0;
        this.y = 0;
    }

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(PointF p) {
        this.x = p.x;
        this.y = p.y;
    }

    @Override
	public String toString() {
        return "x=" + this.x + ", y=" + this.y;
    }
}
