/*
 * Holds an axis-aligned box as x, y, width and height, with derived edges, area, containment and
 * tolerant equality. It also keeps rotation and depth values that none of those calculations read.
 * Width and height pass through the overridable getters and setters, including from the
 * constructors, copyFrom and setBounds, so a subclass can intercept size changes.
 */
package rs.lib.mp.display;

/**
 * Bounding rectangle.
 */
public class Rectangle {

    private float x;

    private float y;

    private float width;

    private float height;

    private float rotation;

    private float depth;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        setWidth(width);
        setHeight(height);
    }

    public Rectangle() {
        this(0, 0, 0, 0);
    }

    public final float area() {
        return getWidth() * getHeight();
    }

    /**
     * Returns
     * <code>true</code>
     * if the point specified by the x and y parameters is contained within the boundaries of this rectangle.
     */
    public final boolean containsPoint(float x, float y) {
        // Edges are inclusive: with x=0 and width=10, both x=0 and x=10 are inside, and x=10.5 is
        // not.
        return (this.x <= x) && (this.y <= y) && (x <= this.x + getWidth()) && (y <= this.y + getHeight());
    }

    /**
     * Copies position and size only; rotation and depth keep their current values.
     */
    public final void copyFrom(Rectangle ob) {
        x = ob.x;
        y = ob.y;
        setWidth(ob.getWidth());
        setHeight(ob.getHeight());
    }

    /**
     * Tests the equality of two Rectangle objects
     */
    public final boolean isEqualTo(Rectangle ob) {
        // Each of x, y, width and height must differ by no more than about 0.001; rotation and
        // depth are not compared.
        if (Math.abs(x - ob.x) > 0.001) {
            return false;
        }
        if (Math.abs(y - ob.y) > 0.001) {
            return false;
        }
        return !(Math.abs(getWidth() - ob.getWidth()) > 0.001)
                && Math.abs(getHeight() - ob.getHeight()) < 0.001;
    }

    public final float bottom() {
        return y + getHeight();
    }

    public final float getRight() {
        return x + getWidth();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Sets all four values at once; size goes through the setters so subclass overrides still run.
     */
    public final void setBounds(float px, float py, float pwidth, float pheight) {
        x = px;
        y = py;
        setWidth(pwidth);
        setHeight(pheight);
    }

    public final float getDepth() {
        return this.depth;
    }

    public final float getRotation() {
        return this.rotation;
    }

    public final void setDepth(float value) {
        this.depth = value;
    }

    public final void setRotation(float value) {
        this.rotation = value;
    }

    public void setHeight(float value) {
        this.height = value;
    }

    public void setWidth(float value) {
        this.width = value;
    }

    public final float getX() {
        return x;
    }

    public final void setX(float value) {
        this.x = value;
    }

    public final float getY() {
        return y;
    }

    public final void setY(float value) {
        this.y = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("x=");
        sb.append(x);
        sb.append(", y=");
        sb.append(y);
        sb.append(", width=");
        sb.append(getWidth());
        sb.append(", height=");
        sb.append(getHeight());
        return sb.toString();
    }
}
