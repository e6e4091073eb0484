package yo.lib.gl.stage.landscape;

/**
 * A point of the landscape world, in vector units: x across, y up the screen, z into the depth.
 * A coordinate that is not given stays NaN.
 */
public final class LandscapePoint {
    public float x = Float.NaN;
    public float y = Float.NaN;
    public float z = Float.NaN;

    public static LandscapePoint xz(float x, float z) {
        LandscapePoint point = new LandscapePoint();
        point.x = x;
        point.z = z;
        return point;
    }
}
