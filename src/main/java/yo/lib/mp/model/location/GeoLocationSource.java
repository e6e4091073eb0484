package yo.lib.mp.model.location;

import rs.lib.mp.display.DisplayObject;

/**
 * Source of a device location that can be shown by a display object.
 */
public abstract class GeoLocationSource {
    public abstract void attach(DisplayObject sourceViewer, boolean autoStart);

    public abstract DisplayObject getDisplayObject();

    public abstract boolean isAvailable();

    public abstract void start();
}
