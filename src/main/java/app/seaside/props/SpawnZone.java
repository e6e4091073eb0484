package app.seaside.props;

/**
 * Sea channel where vessels are spawned: the x range they cross (in vector units), the y range,
 * the z (distance) range, and the name of the sea layer the channel is put under (null puts it on
 * top).
 */
public final class SpawnZone {
    public final float minX;
    public final float maxX;
    public final float minY;
    public final float maxY;
    public final float minZ;
    public final float maxZ;
    public final String anchorName;

    public SpawnZone(float minX, float maxX, float minY, float maxY, float minZ, float maxZ, String anchorName) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.anchorName = anchorName;
    }
}
