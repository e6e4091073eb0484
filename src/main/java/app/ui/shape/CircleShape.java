/*
 * Draws a filled circle centred on the given point, with radius size plus border. The size comes
 * from an explicit value or from anchor bounds. updateFromAnchor recomputes it on every call,
 * replacing any size given to the constructor.
 */
package app.ui.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.ui.anchor.Anchor;

public class CircleShape implements Shape {
    private int border;
    private int size = 200;
    private boolean autoSize = true;

    public CircleShape(Rect bounds) {
        this(radiusOf(bounds));
    }

    public CircleShape(Anchor anchor) {
        this(anchor.getBounds());
    }

    public CircleShape(int size) {
        this.size = size;
    }

    /**
     * Half the larger side, truncated: 100 by 60 gives 50, and 101 by 60 also gives 50.
     */
    public static int radiusOf(Rect bounds) {
        return Math.max(bounds.width(), bounds.height()) / 2;
    }

    @Override
    public void draw(Canvas c, Paint p, int x, int y) {
        // A size of zero or below draws nothing, even when a border is set.
        if (size > 0) {
            c.drawCircle(x, y, size + border, p);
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
     * The diameter excludes the border: size 50 gives 100.
     */
    @Override
    public int getHeight() {
        return size * 2;
    }
}
