/*
 * Draws a filled rectangle centred on the given point, sized from anchor bounds and grown on every
 * side by the border, which is kept as padding. When unbounded, the width is set to
 * Integer.MAX_VALUE, so only the height follows the anchor.
 */
package app.ui.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.ui.anchor.Anchor;

public class RectShape implements Shape {
    private boolean unbounded = false;
    private int width = 0;
    private int height = 0;
    private int padding;
    private Rect bounds;
    private boolean autoUpdate = true;

    /**
     * bounds must be non-null; only its width and height are used, not its position.
     */
    public RectShape(Rect bounds, boolean unbounded) {
        this.unbounded = unbounded;
        height = bounds.height();
        if (unbounded) {
            width = Integer.MAX_VALUE;
        } else {
            width = bounds.width();
        }
        updateBounds();
    }

    private void updateBounds() {
        // Halves are truncated toward zero, so a height of 51 gives -25 to 25, a rectangle of 50.
        // With an unbounded width the sides sit at -1073741823 and 1073741823.
        bounds = new Rect(-width / 2, -height / 2, width / 2, height / 2);
    }

    @Override
    public void draw(Canvas c, Paint p, int x, int y) {
        // An empty rectangle, where width or height is zero, draws nothing, even when padding is
        // set.
        if (bounds.isEmpty()) {
            return;
        }
        c.drawRect(
                bounds.left + x - padding,
                bounds.top + y - padding,
                bounds.right + x + padding,
                bounds.bottom + y + padding, p
        );
    }

    @Override
    public void setBorder(int border) {
        this.padding = border;
    }

    @Override
    public int getOuterSize() {
        // The outer size is the vertical reach from the centre, half the height plus padding;
        // width is ignored.
        return height / 2 + padding;
    }

    @Override
    public void updateFromAnchor(Anchor anchor) {
        if (autoUpdate) {
            Rect bounds = anchor.getBounds();
            height = bounds.height();
            if (unbounded) {
                width = Integer.MAX_VALUE;
            } else {
                width = bounds.width();
            }
            updateBounds();
        }
    }

    @Override
    public int getHeight() {
        return height;
    }
}
