/*
 * Owns the wallpaper's own location, named "wallpaper" and set to the home location, plus a moment
 * model built on it with astro enabled. dispose releases the moment model before the location it
 * is built on, then nulls both.
 */
package yo.wallpaper.model;

import yo.host.Host;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;

public class WallpaperModel {
    private Location2 location;
    private MomentModel momentModel;

    public WallpaperModel() {
        location = new Location2(Host.getInstance().getModel().getLocationManager(), "wallpaper");
        location.select(LocationManager.HOME);
        momentModel = new MomentModel(location, "Wallpaper moment model");
        momentModel.astro.setEnabled(true);
    }

    /**
     * After dispose both getters return null, so the model must not be used again.
     */
    public void dispose() {
        momentModel.dispose();
        momentModel = null;
        location.dispose();
        location = null;
    }

    public Location2 getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }
}
