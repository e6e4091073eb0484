package rs.lib.mp.gl.core;

import java.util.Arrays;

/**
 * Four floats for shader uniforms (a color, a rectangle, a 2x2 matrix, or a stroke point: the
 * position in x, y and the previous position in z, w, with a time of its own);
 * {@link #getData()} is the live backing array.
 */
public final class Vector4 {
    private final float[] data;
    private float time;

    public Vector4(float x, float y, float z, float w) {
        this.data = new float[]{x, y, z, w};
    }

    public Vector4(float value) {
        this(value, value, value, value);
    }

    public Vector4() {
        this(0.0f);
    }

    /**
     * The color's red, green and blue, and w.
     */
    public Vector4(ArgbColor color, float w) {
        this(color.getR(), color.getG(), color.getB(), w);
    }

    /**
     * x, y from xy and z, w from zw.
     */
    public Vector4(Vector2 xy, Vector2 zw) {
        this(xy.getX(), xy.getY(), zw.getX(), zw.getY());
    }

    /**
     * The 2x2 rotation matrix of the angle in radians, column by column.
     */
    public static Vector4 fromAngle(float angle) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        return new Vector4(cos, sin, -sin, cos);
    }

    public final float[] getData() {
        return this.data;
    }

    public final float get(int index) {
        return this.data[index];
    }

    public final void set(int index, float value) {
        this.data[index] = value;
    }

    public final float getX() {
        return this.data[0];
    }

    public final void setX(float value) {
        this.data[0] = value;
    }

    public final float getY() {
        return this.data[1];
    }

    public final void setY(float value) {
        this.data[1] = value;
    }

    public final float getZ() {
        return this.data[2];
    }

    public final void setZ(float value) {
        this.data[2] = value;
    }

    public final float getW() {
        return this.data[3];
    }

    public final void setW(float value) {
        this.data[3] = value;
    }

    /**
     * Red, green and blue from the color; w is kept.
     */
    public final void setRgb(ArgbColor color) {
        this.data[0] = color.getR();
        this.data[1] = color.getG();
        this.data[2] = color.getB();
    }

    /**
     * x, y, z as an opaque color's red, green and blue.
     */
    public final ArgbColor getRgb() {
        return new ArgbColor(this.data[0], this.data[1], this.data[2], 1.0f);
    }

    public final Vector2 getPosition() {
        return new Vector2(this.data[0], this.data[1]);
    }

    public final void setPosition(Vector2 p) {
        this.data[0] = p.getX();
        this.data[1] = p.getY();
    }

    public final Vector2 getPrevious() {
        return new Vector2(this.data[2], this.data[3]);
    }

    public final void setPrevious(Vector2 p) {
        this.data[2] = p.getX();
        this.data[3] = p.getY();
    }

    public final float getTime() {
        return this.time;
    }

    public final void setTime(float time) {
        this.time = time;
    }

    public final Vector4 copy() {
        Vector4 v = new Vector4(getX(), getY(), getZ(), getW());
        v.time = this.time;
        return v;
    }

    /**
     * Component by component.
     */
    public final Vector4 times(Vector4 v) {
        return new Vector4(getX() * v.getX(), getY() * v.getY(), getZ() * v.getZ(), getW() * v.getW());
    }

    public final Vector4 add(Vector4 v) {
        return new Vector4(getX() + v.getX(), getY() + v.getY(), getZ() + v.getZ(), getW() + v.getW());
    }

    public final Vector4 mul(float k) {
        return new Vector4(getX() * k, getY() * k, getZ() * k, getW() * k);
    }

    public final Vector4 sub(float k) {
        return new Vector4(getX() - k, getY() - k, getZ() - k, getW() - k);
    }

    public final float[] toFloatArray() {
        return this.data.clone();
    }

    public final float[] toArray() {
        return toFloatArray();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector4 && Arrays.equals(this.data, ((Vector4) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String toString() {
        return "Vector4" + Arrays.toString(this.data);
    }
}
