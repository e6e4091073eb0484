/*
 * Supplies bounds and a centre point that shapes use to size and position themselves.
 */
package app.ui.anchor;

import android.graphics.Point;
import android.graphics.Rect;

public interface Anchor {
    /**
     * DEFAULT's centre is fixed at (1000000, 1000000). Its bounds are a 380 by 380 square around
     * that point, rebuilt on each call.
     */
    final Anchor DEFAULT = new Anchor() {
        @Override
        public Rect getBounds() {
            Point c = getCenter();
            return new Rect(c.x - 190, c.y - 190, c.x + 190, c.y + 190);
        }

        @Override
        public Point getCenter() {
            return new Point(1000000, 1000000);
        }
    };

    Rect getBounds();

    Point getCenter();
}
