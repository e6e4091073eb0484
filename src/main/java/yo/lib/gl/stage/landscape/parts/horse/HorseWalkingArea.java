package yo.lib.gl.stage.landscape.parts.horse;

import actor.LocationTransform;

/**
 * A horizontal strip where horses walk: borders and y are in vector units, the entrances tell
 * from which screen edge a horse may walk in.
 */
public class HorseWalkingArea {
    public boolean leftEntrance = true;
    public boolean rightEntrance = true;
    public float leftBorder;
    public float rightBorder;
    public float y;
    public LocationTransform locationTransform;
}
