/*
 * Immutable holder of an asset path string; toString returns the path as stored.
 */
package rs.lib.mp.device2;

public final class AssetPath extends PlatformBase {
    private final String path;

    public AssetPath(String path) {
        super();
        this.path = path;
    }

    public final String getPath() {
        return this.path;
    }

    @Override
    public String toString() {
        return this.path;
    }
}
