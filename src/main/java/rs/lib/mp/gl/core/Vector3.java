package rs.lib.mp.gl.core;

/**
 * Three floats for shader math.
 */
public final class Vector3 {
    private final float x;
    private final float y;
    private final float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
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

    public final Vector2 toVector2() {
        return new Vector2(this.x, this.y);
    }
}
