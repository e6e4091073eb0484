/*
 * Maps coordinates between a base scale and other scales using a base, a max and an offset.
 * scaleForward and scaleToLocal multiply by scale/base and base/scale. transform pulls a value
 * toward max as scale departs from base, and scaleBackward undoes it. A NaN base or a cleared
 * enabled flag turns them into identity.
 */
package rs.lib.mp.gl;

import rs.lib.mp.event.EventFlow;

public class ScaleTransform {
    public float scale;
    private float base;
    private float max;
    private float current;
    private float offset;
    private boolean scaleEnabled;
    private boolean offsetEnabled;
    public EventFlow<Object> listeners;

    public ScaleTransform() {
        scaleEnabled = true;
        offsetEnabled = true;
        scale = 1;
        listeners = new EventFlow<>(false, 1, null);
    }

    public final float getCurrent() {
        return current;
    }

    public void reset() {

    }

    public final float scaleForward(float v, float scale) {
        if (!scaleEnabled) {
            return v;
        }
        // Inverse of scaleToLocal; v 10, scale 4 and base 2 give 20.
        return Float.isNaN(base) ? v : (v * scale / base);
    }

    public final float scaleBackward(float v, float scale) {
        if (offsetEnabled) {
            if (Float.isNaN(base)) {
                return v;
            }
            // Undoes transform. With k = (scale - base) / scale, transform
            // gives v(1 - k) + max·k + offset, so this solves for v.
            float delta = scale - base;
            float k = delta / scale;
            // Example: base 2, max 10, offset 0 and scale 4 give k 0.5, so 7 maps back to (7 - 5)
            // / 0.5 = 4.
            return (v - offset - max * k) / (1 - k);
        }
        return v;
    }

    public final float inverseScale(float scale) {
        return base / (1 - (offset + scale) / max);
    }

    public final float getLevel(float scale) {
        // A zero current level falls back to base; a zero scale gives 1 only when current is
        // non-zero.
        return current == 0 ? base / scale : scale == 0 ? 1 : current / scale;
    }

    public final void setFromRatio(int num, int den, float base) {
        // Example: num 3, den 4 and base 200 set base to 150.
        this.base = num * base / den;
    }

    public final void setFromPoints(float startScale, float endScale, float startBase, float endBase) {
        // Example: scales 1 and 2 with bases 3 and 4 give base 16 / 10 = 1.6 and max 2 / 0.4 = 5.
        float k = endScale * endBase * (startBase - startScale) / (endBase * startBase - startScale * endScale);
        base = k;
        max = startScale * endScale / (endScale - k);
    }

    public final float scaleToLocal(float v, float scale) {
        if (!scaleEnabled) {
            return v;
        }
        return Float.isNaN(base) ? v : (v * base / scale);
    }

    public float transform(float v, float scale) {
        if (!offsetEnabled) {
            return v;
        }
        if (scale == 0) {
            return v;
        }
        if (Float.isNaN(base)) {
            return v;
        }
        // At scale equal to base only offset is added; base 2, max 10, offset 0, v 4 and scale 4
        // give 4 + 6 * 0.5 = 7.
        return offset + v + (max - v) * (scale - base) / scale;
    }

    public final void setMax(float value) {
        max = value;
    }

    public final void setBase(float value) {
        base = value;
    }

    /**
     * The base is the focal length: a point at depth z is drawn at v * base / z.
     */
    public final float getFocalLength() {
        return base;
    }

    public final void setCurrent(float value) {
        current = value;
    }

    public final void setOffset(float value) {
        offset = value;
    }

    public final void setScaleEnabled(boolean value) {
        scaleEnabled = value;
    }

    public final void setOffsetEnabled(boolean value) {
        offsetEnabled = value;
    }


}
