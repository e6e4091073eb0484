/*
 * Container that stores its own width and height and re-runs layout whenever either one changes.
 */
package rs.lib.mp.display;

/**
 * Sized display object
 */
public class SizedDisplayObject extends DisplayObjectContainer implements Sized {
    private float width;

    private float height;

    // No layout here; subclasses override it.
    protected void layout() {
        // The base version throws a NullPointerException, so any subclass that can be resized must
        // override it.
        throw null;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void setWidth(float value) {
        if (width == value) return;

        this.width = value;
        layout();
    }

    @Override
    public void setHeight(float value) {
        if (height == value) return;

        this.height = value;
        layout();
    }

    /**
     * Calls layout up to three times: if both sizes change it runs three times, and if neither
     * changes it runs once.
     */
    @Override
    public void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
        layout();
    }
}
