/*
 * Mutable three-component float vector for 3-D math such as bird positions. Methods ending in New
 * return a fresh vector and the rest change this one in place, except scaleVecNew, which does
 * both. The mask constructor lets the shorter constructors leave trailing components at zero.
 */
package yo.lib.gl.effects.birds;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class V3d {
    private float x;
    private float y;
    private float z;

    public V3d() {
        // Mask 7 sets bits 1, 2 and 4, so all three components are zero.
        this(0.0f, 0.0f, 0.0f, 7, null);
    }

    /**
     * Mask 6 (bits 2 and 4) zeroes y and z and keeps x.
     */
    public V3d(float x) {
        this(x, 0.0f, 0.0f, 6, null);
    }

    /**
     * Mask 4 zeroes only z.
     */
    public V3d(float x, float y) {
        this(x, y, 0.0f, 4, null);
    }

    public V3d(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // Bits of mask mark the coordinates that fall back to 0
    public V3d(float x, float y, float z, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0.0f : x, (mask & 2) != 0 ? 0.0f : y, (mask & 4) != 0 ? 0.0f : z);
    }

    public final void addVec(V3d vec) {
        Intrinsics.checkNotNullParameter(vec, "vec");
        this.x += vec.x;
        this.y += vec.y;
        this.z += vec.z;
    }

    public final V3d addVecNew(V3d vec) {
        Intrinsics.checkNotNullParameter(vec, "vec");
        return new V3d(this.x + vec.x, this.y + vec.y, this.z + vec.z);
    }

    public final V3d cloneVecNew() {
        return new V3d(this.x, this.y, this.z);
    }

    /**
     * Right-handed cross product: (1,0,0) crossed with (0,1,0) gives (0,0,1), and swapping the
     * operands flips the sign.
     */
    public final V3d cross(V3d vec) {
        Intrinsics.checkNotNullParameter(vec, "vec");
        V3d result = new V3d(0.0f, 0.0f, 0.0f, 7, null);
        result.x = (this.y * vec.z) - (vec.y * this.z);
        result.y = (this.z * vec.x) - (vec.z * this.x);
        result.z = (this.x * vec.y) - (this.y * vec.x);
        return result;
    }

    public final float dot(V3d vec) {
        Intrinsics.checkNotNullParameter(vec, "vec");
        return (this.x * vec.x) + (this.y * vec.y) + (this.z * vec.z);
    }

    public final float getLength() {
        return (float) Math.sqrt((this.x * this.x) + (this.y * this.y) + (this.z * this.z));
    }

    /**
     * Same sum as getLength without the square root; for (3,4,0) it gives 25 where getLength gives
     * 5.
     */
    public final float getLengthSquared() {
        return (this.x * this.x) + (this.y * this.y) + (this.z * this.z);
    }

    /**
     * Returns a unit-length copy and leaves this unchanged; for (3,4,0) the copy is (0.6,0.8,0). A
     * zero vector divides 0 by 0 and yields NaN components.
     */
    public final V3d getNormalVec() {
        V3d clone = cloneVecNew();
        float length = getLength();
        clone.x /= length;
        clone.y /= length;
        clone.z /= length;
        return clone;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    public final float getZ() {
        return this.z;
    }

    /**
     * In-place version of getNormalVec, with the same NaN outcome for a zero vector.
     */
    public final void normalize() {
        float length = getLength();
        this.x /= length;
        this.y /= length;
        this.z /= length;
    }

    public final void reset(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void scale(float factor) {
        this.x *= factor;
        this.y *= factor;
        this.z *= factor;
    }

    // Scales this vector in place and returns a copy of the result
    public final V3d scaleVecNew(float factor) {
        setX(getX() * factor);
        float x = getX();
        setY(getY() * factor);
        float y = getY();
        setZ(getZ() * factor);
        return new V3d(x, y, getZ());
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public final void setZ(float z) {
        this.z = z;
    }

    /**
     * Returns this minus vec; neither operand changes.
     */
    public final V3d subNew(V3d vec) {
        Intrinsics.checkNotNullParameter(vec, "vec");
        return new V3d(this.x - vec.x, this.y - vec.y, this.z - vec.z);
    }

    /**
     * In-place subtraction; vec is left unchanged.
     */
    public final void subVec(V3d vec) {
        Intrinsics.checkNotNullParameter(vec, "vec");
        this.x -= vec.x;
        this.y -= vec.y;
        this.z -= vec.z;
    }

    @Override
    public String toString() {
        return "x=" + this.x + ", y=" + this.y + ", z=" + this.z;
    }
}
