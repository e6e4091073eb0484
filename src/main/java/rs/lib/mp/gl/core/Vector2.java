/*
 * A two-float vector. plus, times, sub and rotate return new vectors, while the setters and
 * normalize change the array that getData hands out, so writes through that array and through the
 * setters affect each other.
 */
package rs.lib.mp.gl.core;

import java.util.Arrays;

/**
 * Two floats for shader math; {@link #getData()} is the live backing array.
 */
public final class Vector2 {
    /**
     * Always two elements, with x at index 0 and y at index 1; toFloatArray returns a copy of this
     * array, and getData returns the array itself.
     */
    private final float[] data;

    public Vector2(float x, float y) {
        this.data = new float[]{x, y};
    }

    public Vector2(float value) {
        this(value, value);
    }

    public Vector2() {
        this(0.0f, 0.0f);
    }

    public final float[] getData() {
        return this.data;
    }

    public final float getX() {
        return this.data[0];
    }

    public final void setX(float x) {
        this.data[0] = x;
    }

    public final float getY() {
        return this.data[1];
    }

    public final void setY(float y) {
        this.data[1] = y;
    }

    public final Vector2 plus(Vector2 v) {
        return new Vector2(getX() + v.getX(), getY() + v.getY());
    }

    public final Vector2 add(Vector2 v) {
        return plus(v);
    }

    public final Vector2 times(float k) {
        return new Vector2(getX() * k, getY() * k);
    }

    public final Vector2 mul(float k) {
        return times(k);
    }

    public final Vector2 scale(float k) {
        return times(k);
    }

    public final Vector2 sub(Vector2 v) {
        return new Vector2(getX() - v.getX(), getY() - v.getY());
    }

    public final float dot(Vector2 v) {
        return getX() * v.getX() + getY() * v.getY();
    }

    /**
     * Scales this vector in place to length 1; a zero vector stays as it is.
     */
    public final void normalize() {
        // A zero length is skipped so the vector does not become NaN. For example, (3, 4) has
        // length 5 and becomes (0.6, 0.8).
        float length = (float) Math.sqrt(dot(this));
        if (length != 0.0f) {
            this.data[0] /= length;
            this.data[1] /= length;
        }
    }

    /**
     * Turned by the angle in degrees (counterclockwise for positive angles).
     */
    public final Vector2 rotate(float degrees) {
        double angle = Math.toRadians(degrees);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // This is the standard rotation matrix: turning (1, 0) by 90 degrees gives about (0, 1),
        // and float rounding leaves a tiny x.
        return new Vector2(getX() * cos - getY() * sin, getX() * sin + getY() * cos);
    }

    public final float[] toFloatArray() {
        return this.data.clone();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash follow the current contents, so a vector changed after it was put in a
        // hash set is no longer found there.
        return o instanceof Vector2 && Arrays.equals(this.data, ((Vector2) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String toString() {
        return "Vector2" + Arrays.toString(this.data);
    }
}
