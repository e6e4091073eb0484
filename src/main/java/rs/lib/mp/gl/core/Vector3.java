package rs.lib.mp.gl.core;

/**
 * Three floats for shader math; {@link #normalize()} and {@link #rotateBy(Quaternion)} change the
 * vector in place.
 */
public final class Vector3 {
    private float x;
    private float y;
    private float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final float getX() {
        return this.x;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final float getY() {
        return this.y;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public final float getZ() {
        return this.z;
    }

    public final void setZ(float z) {
        this.z = z;
    }

    public final Vector2 toVector2() {
        return new Vector2(this.x, this.y);
    }

    /**
     * The pure quaternion (x, y, z, 0) of this vector.
     */
    public final Quaternion toQuaternion() {
        return new Quaternion(this.x, this.y, this.z, 0.0f);
    }

    /**
     * Takes the direction of the turned quaternion q (its vector part), as made by
     * {@code toQuaternion() * rotation}.
     */
    public final void rotateBy(Quaternion q) {
        this.x = q.getX();
        this.y = q.getY();
        this.z = q.getZ();
    }

    /**
     * Scales this vector to length 1; a zero vector stays as it is.
     */
    public final void normalize() {
        float length = (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
        if (length != 0.0f) {
            this.x /= length;
            this.y /= length;
            this.z /= length;
        }
    }

    @Override
    public String toString() {
        return "Vector3[" + this.x + ", " + this.y + ", " + this.z + "]";
    }
}
