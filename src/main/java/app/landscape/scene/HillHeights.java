/*
 * Eight hill distances in ascending order; getHeights returns the shared array itself, so a write
 * by any caller changes it for every reader.
 */
package app.landscape.scene;

public final class HillHeights {
    private static final float[] heights = {
            2000.0f,
            2000.0f,
            2500.0f,
            4000.0f,
            4000.0f,
            6000.0f,
            6000.0f,
            10000.0f
    };

    public static final float[] getHeights() {
        return heights;
    }
}
