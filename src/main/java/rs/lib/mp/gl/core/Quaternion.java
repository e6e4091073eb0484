package rs.lib.mp.gl.core;

/**
 * Four floats x, y, z (the vector part) and w; a direction is carried as the pure quaternion
 * (x, y, z, 0).
 */
public final class Quaternion {
    private final float x;
    private final float y;
    private final float z;
    private final float w;

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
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

    public final float getW() {
        return this.w;
    }

    /**
     * Turns the vector part about the x axis by the 2x2 rotation matrix m (column by column, as
     * {@link Vector4#fromAngle(float)} makes it, the way the water shader's mat2 turns y and z).
     */
    public final Quaternion times(Vector4 m) {
        float y2 = m.get(0) * this.y + m.get(2) * this.z;
        float z2 = m.get(1) * this.y + m.get(3) * this.z;
        return new Quaternion(this.x, y2, z2, this.w);
    }

    @Override
    public String toString() {
        return "Quaternion[" + this.x + ", " + this.y + ", " + this.z + ", " + this.w + "]";
    }
}
