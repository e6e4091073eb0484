/*
 * Tests whether a point lies below a polyline, given as an ordered array of points, by
 * interpolating linearly along the segment whose x range covers the point.
 */
package app.landscape;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.display.PointF;

public final class Polyline {
    private final PointF[] points;

    public Polyline(PointF[] points) {
        Intrinsics.checkNotNullParameter(points, "points");
        this.points = points;
    }

    /**
     * Returns true at the first segment where startX <= target.x <= endX and target.y is greater
     * than the line's y there. Segments running right to left never match, and fewer than two
     * points give false.
     */
    public final boolean isBelow(PointF target) {
        Intrinsics.checkNotNullParameter(target, "target");
        PointF[] points = this.points;
        int length = points.length;
        PointF previous = null;
        int i = 0;
        while (i < length) {
            PointF current = points[i];
            if (previous != null) {
                float targetX = target.x;
                float startX = previous.x;
                if (targetX >= startX) {
                    float endX = current.x;
                    if (targetX <= endX) {
                        float startY = previous.y;
                        // Example: segment (0,0)-(10,20) with target x 5 gives lineY = 0 + 5 * 20
                        // / 10 = 10; a target y of 12 returns true.
                        float lineY = startY + (targetX - startX) * (current.y - startY) / (endX - startX);
                        if (target.y > lineY) {
                            return true;
                        }
                    }
                }
            }
            i++;
            previous = current;
        }
        return false;
    }
}
