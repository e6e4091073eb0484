/*
 * Holds a polygon as a flat x,y array, lazily computes its axis-aligned bounding rectangle, and
 * passes point tests to PolygonUtil.
 */
package app.geometry;

import rs.lib.mp.display.Rectangle;

public class PolygonBounds {
    /**
     * Cached on the first getBounds call and never recomputed afterwards.
     */
    private rs.lib.mp.display.Rectangle bounds = null;
    public double[] points;

    public PolygonBounds(double[] points) {
        this.points = points;
    }

    public rs.lib.mp.display.Rectangle getBounds() {
        if (bounds == null) {
          // A trailing odd value is ignored. With no points, bounds stays null and null is
          // returned.
          int n = (int)(points.length/2f);
          for (int i = 0; i < n; i++) {
            double x = points[i*2];
            double y = points[i*2+1];
            if (bounds == null) {
              bounds = new Rectangle((float)x, (float)y, 0, 0);
              continue;
            }
            // Moving the left edge outward keeps the right edge fixed. For example, x 5 against X
            // 10 with width 4 gives X 5 and width 9.
            if (x < bounds.getX()) {
              bounds.setWidth((float)(bounds.getWidth() + bounds.getX() - x));
              bounds.setX((float)x);
            }
            if (y < bounds.getY()) {
              bounds.setHeight((float)(bounds.getHeight() + bounds.getY() - y));
              bounds.setY((float)y);
            }
            if (x > bounds.getX() + bounds.getWidth()) bounds.setWidth((float)(x - bounds.getX()));
            if (y > bounds.getY() + bounds.getHeight()) bounds.setHeight((float)(y - bounds.getY()));
          }
        }
        return bounds;
    }

    public boolean containsPoint(double x, double y) {
        return PolygonUtil.containsPoint(x, y, points);
    }
}
