/*
 * Tracks the scroll of one repeating cloud texture and turns elapsed time into a wrapped UV
 * offset. setSpeed, setSize and setTextureSize store their input and call updateOffset.
 * updateOffset converts speeds into periods and rebases the stored offsets so the position does
 * not jump. updateUv then reads those periods and offsets and writes the fractional position into
 * uvOffset. The first setTextureSize call only stores the size, and updateOffset does nothing
 * until a size exists.
 */
package app.sky.cloud;

import rs.lib.mp.Flags;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.PointF;

public final class CloudLayer {
    /**
     * Null until setTextureSize is first called.
     */
    private Point2 textureSize;
    private int width;
    private int height;
    /**
     * Time for one full texture span at the current speed; 0 means that axis does not move.
     */
    private float stepX;
    private float stepY;
    private final PointF scrollSpeed = new PointF(0.0f, 0.0f);
    /**
     * Periods that the stored offsets were last rebased against; updateUv divides by these.
     */
    private PointF scrollStep = new PointF(0.0f, 0.0f);
    private double offsetX = 0.0;
    private double offsetY = 0.0;
    /**
     * Only the first two entries are ever written; the other two stay 0.
     */
    private final float[] uvOffset = {0.0f, 0.0f, 0.0f, 0.0f};

    // Recomputes the scroll periods while keeping the current scroll position continuous.
    private final void updateOffset() {
        Point2 textureSize = this.textureSize;
        if (textureSize == null) {
            return;
        }
        float speedX = this.scrollSpeed.x;
        float speedY = this.scrollSpeed.y;
        boolean isWide;
        // When the area is at least as wide as it is tall, the axes swap: the x period uses the
        // texture height and the uv pair is rotated.
        if (this.width >= this.height) {
            isWide = true;
        } else {
            isWide = false;
        }

        float size;
        if (isWide) {
            size = textureSize.y;
        } else {
            size = textureSize.x;
        }

        int spanX = (int) size;
        if (isWide) {
            size = textureSize.x;
        } else {
            size = textureSize.y;
        }

        int spanY = (int) size;
        if (speedX == 0.0F) {
            this.stepX = 0.0F;
        } else {
            // Example: span 512 and speed 7.5 give 512 / 7.5 * 1000 ≈ 68266.7 per full cycle.
            this.stepX = spanX / speedX * 1000.0F;
        }

        if (speedY == 0.0F) {
            this.stepY = 0.0F;
        } else {
            this.stepY = spanY / speedY * 1000.0F;
        }

        long currentTime = (long) ((double) PlatformKt.getTimeMillis() / Flags.scale);
        PointF step = this.scrollStep;
        double shift;
        if (step.x == 0.0F) {
            shift = 0.0;
        } else {
            shift = (double) currentTime / (double) step.x;
        }

        // Finds the position at the current time under the old period. The new period's shift is
        // then subtracted so that t / newStep + offset gives the same value. Example: old step
        // 1000, offset 0 and t 5000 give position 5. With a new step of 2000 the shift is 2.5 and
        // the offset becomes 2.5, so the position stays 5.
        double newOffsetX = shift + this.offsetX;
        if (step.y == 0.0F) {
            shift = 0.0;
        } else {
            shift = (double) currentTime / (double) step.y;
        }

        double newOffsetY = shift + this.offsetY;
        float stepX = this.stepX;
        if (stepX == 0.0F) {
            shift = 0.0;
        } else {
            shift = (double) currentTime / (double) stepX;
        }

        this.offsetX = newOffsetX - shift;
        float stepY = this.stepY;
        if (stepY == 0.0F) {
            shift = 0.0;
        } else {
            shift = (double) currentTime / (double) stepY;
        }

        this.offsetY = newOffsetY - shift;
        this.scrollStep = new PointF(stepX, stepY);
        // Refreshes uvOffset at once so it matches the new periods.
        this.updateUv(currentTime);
    }

    public final float[] getUvOffset() {
        return this.uvOffset;
    }

    public final void setSpeed(float x, float y) {
        PointF speed = this.scrollSpeed;
        if (speed.x == x && speed.y == y) {
            return;
        }

        speed.x = x;
        speed.y = y;
        this.updateOffset();
    }

    public final void setSize(int width, int height) {
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        this.updateOffset();
    }

    public final void setTextureSize(int textureWidth, int textureHeight) {
        Point2 size = this.textureSize;
        if (size == null) {
            this.textureSize = new Point2(textureWidth, textureHeight);
            return;
        }
        size.x = textureWidth;
        size.y = textureHeight;
        this.updateOffset();
    }

    /**
     * Position is t / step + offset on each axis, keeping only its fraction in [0,1). floor also
     * wraps negative values: -0.3 becomes 0.7.
     */
    public final void updateUv(long currentTime) {
        boolean isWide = this.width >= this.height;
        PointF step = this.scrollStep;

        double shiftX;
        if (step.x == 0.0F) {
            shiftX = 0.0;
        } else {
            shiftX = (double) currentTime / (double) step.x;
        }

        double positionX = shiftX + this.offsetX;
        double shiftY;
        if (step.y == 0.0F) {
            shiftY = 0.0;
        } else {
            shiftY = (double) currentTime / (double) step.y;
        }

        double positionY = shiftY + this.offsetY;
        double fractionX = positionX - Math.floor(positionX);
        double fractionY = positionY - Math.floor(positionY);
        float u = (float) fractionX;
        float v = (float) fractionY;
        float[] uvOffset = this.uvOffset;
        // Wide layouts write (-v, u); tall ones write (-u, v).
        uvOffset[0] = isWide ? -v : -u;
        uvOffset[1] = isWide ? u : v;
    }
}
