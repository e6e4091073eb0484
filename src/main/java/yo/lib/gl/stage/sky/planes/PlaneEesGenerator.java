/*
 * Builds the entry and exit segment for a plane crossing the plane box. The angle is either a
 * fixed number or a FloatRange sampled on each call. About 30% of paths enter at the top edge at a
 * random x; the rest enter at the left or right edge, half with a positive angle and half with a
 * negative one. The exit point is then clipped along the angle's slope to whichever comes first,
 * the far x edge or y = height. Both y values are shifted by the box's y.
 */
package yo.lib.gl.stage.sky.planes;

import rs.lib.mp.FloatRange;
import rs.lib.mp.geom.Segment;
import rs.lib.mp.strings.RandomUtil;

public final class PlaneEesGenerator {
    private final PlaneBox box;
    /**
     * Holds either a Number or a FloatRange; generateSegment casts anything else to Number.
     */
    private Object angle;

    public final void setAngle(Object angle) {
        this.angle = angle;
    }

    public final Segment generateSegment() {
        // width and height start as the box size and end up as the exit point
        float width = this.box.getWidth();
        float height = this.box.getHeight();
        Object angle = this.angle;
        float degrees;
        if (angle instanceof FloatRange) {
            FloatRange range = (FloatRange)angle;
            degrees = RandomUtil.randomFloat(range.getStart(), range.getEnd());
        } else {
            degrees = ((Number)angle).floatValue();
        }

        float x;
        float y;
        if (Math.random() < 0.30000001192092896D) {
            double random = Math.random();
            double boxWidth = (double)width;
            x = (float)(random * boxWidth);
            if (!(x < width / 2.0F)) {
                // Mirrors the angle about 90 degrees, so 5 becomes 175, the slope's x direction
                // flips, and the exit x becomes 0.
                degrees += (90.0F - degrees) * 2.0F;
                width = 0.0F;
            }
            y = 0.0F;
        } else {
            float exitX;
            if (Math.random() < 0.5D) {
                exitX = width;
                x = 0.0F;
            } else {
                degrees += (90.0F - degrees) * 2.0F;
                x = width;
                exitX = 0.0F;
            }

            if (Math.random() < 0.5D) {
                double dx = (double)width;
                double minAngle = 5.0;
                double halfTurn = 180.0;
                // tan 5° ≈ 0.0875; with width 1000 the entry y is capped near height minus 87.
                double tan = Math.tan(minAngle * Math.PI / halfTurn);
                y = RandomUtil.randomFloat(0.0F, Math.max(0.0F, height - (float)(dx * tan)));
            } else {
                // Negating flips the slope sign, and the entry y is kept at least half the width
                // times tan 5° from the top.
                degrees = -degrees;
                double dx = (double)(width / 2.0F);
                double minAngle = 5.0;
                double halfTurn = 180.0;
                double tan = Math.tan(minAngle * Math.PI / halfTurn);
                float minY = (float)(dx * tan);
                y = RandomUtil.randomFloat(minY, Math.max(minY, height));
            }

            width = exitX;
        }

        double angleDegrees = (double)degrees;
        double halfTurn = 180.0;
        float tan = (float)Math.tan(angleDegrees * Math.PI / halfTurn);
        if (tan != 0.0F) {
            float size = height - y;
            // If the line reaches y = height before the exit x, the exit x is moved to that
            // crossing; otherwise the exit y is computed at the exit x. Starting at x 0 and y 0,
            // with width 1000, height 100 and tan ≈ 0.0875, the slope gives 87.5, so the exit is
            // (1000, 87.5).
            if (!((width - x) * tan < size)) {
                width = x + size * (1 / tan);
            } else {
                height = (width - x) * tan + y;
            }
        } else {
            // A zero slope gives a horizontal path, so the exit y equals the entry y.
            height = (width - x) * tan + y;
        }

        return new Segment(x, y - this.box.getY(), width, height - this.box.getY());
    }

    public PlaneEesGenerator(PlaneBox box) {
        super();
        this.box = box;
        // The default is the integer 5, boxed as a Number.
        this.angle = 5;
    }
}
