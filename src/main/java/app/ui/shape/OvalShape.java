/*
 * Draws a filled oval centred on the given point, twice as wide as it is tall. Its size is taken,
 * like a circle's, from half the larger side of the anchor bounds, and updateFromAnchor recomputes
 * it on every call.
 */
package app.ui.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.ui.anchor.Anchor;

public class OvalShape implements Shape {
    private int border;
    private int size = 200;
    private boolean autoSize = true;

    public OvalShape(Rect rect) {
        this(radiusOf(rect));
    }

    public OvalShape(Anchor anchor) {
        this(anchor.getBounds());
    }

    public OvalShape(int size) {
        this.size = size;
    }

    public static int radiusOf(Rect bounds) {
        return Math.max(bounds.width(), bounds.height()) / 2;
    }

    @Override
    public void draw(Canvas c, Paint p, int x, int y) {
        if (size > 0) {
            float outerRadius = size + border;
            // Horizontal radius is size plus border, vertical radius half that. For example, size
            // 40 and border 10 give an oval spanning x-50 to x+50 and y-25 to y+25.
            RectF oval = new RectF(x - outerRadius, y - outerRadius / 2, x + outerRadius, y + outerRadius / 2);
            c.drawOval(oval, p);
        }
    }

    @Override
    public void setBorder(int border) {
        this.border = border;
    }

    @Override
    public int getOuterSize() {
        return size + border;
    }

    @Override
    public void updateFromAnchor(Anchor anchor) {
        if (autoSize) {
            Rect bounds = anchor.getBounds();
            this.size = radiusOf(bounds);
        }
    }

    /**
     * The height excludes the border: twice the vertical radius size/2 equals size.
     */
    @Override
    public int getHeight() {
        return size;
    }
}
