package yo.lib.gl.effects.sheep;

import app.geometry.PolygonBounds;

/**
 * The pasture of a sheep flock: an outline in vector units.
 */
public class SheepArea {
    public PolygonBounds outline;
}
