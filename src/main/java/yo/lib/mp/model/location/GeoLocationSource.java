package yo.lib.mp.model.location;

import rs.lib.mp.geo.GeoLocation;

/**
 * Source of location info for a device location (coordinates handed over by attach).
 */
public abstract class GeoLocationSource {
    public abstract void attach(GeoLocation location, boolean needDetails);

    public abstract GeoLocation getDisplayObject();

    public abstract boolean isAvailable();

    public abstract void start();
}
