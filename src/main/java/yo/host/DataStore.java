package yo.host;

import org.json.JSONException;
import org.json.JSONObject;

import app.session.Session;
import lib.android.json.JsonUtil;

import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;

/**
 * The host's landscape data: which landscape each location shows, and the random landscape
 * rotation, whose state is kept in the options tree under "randomLandscape".
 */
public class DataStore extends Session implements RandomLandscapeHost {
    /**
     * The landscape a location shows when it has none of its own.
     */
    public static final String DEFAULT_LANDSCAPE_ID = "com.yowindow.village";
    private final RandomLandscapeScheduler randomScheduler = new RandomLandscapeScheduler(this);
    private boolean invalid;

    public void init() {
        reload();
        randomScheduler.start();
    }

    /**
     * Reads the random landscape state again from the options tree. A tree without the node still
     * counts as loaded, so later changes are saved.
     */
    public void reload() {
        JSONObject node = JsonUtil.getObject(Options.getRead().getJson(), "randomLandscape", false);
        try {
            randomScheduler.loadState(node != null ? node : new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void invalidate() {
        invalid = true;
    }

    /**
     * Writes the random landscape state into the options tree when it changed since the last
     * apply; the options save follows on the main thread.
     */
    @Override
    public void apply() {
        if (!invalid) {
            return;
        }
        invalid = false;
        randomScheduler.saveState(JsonUtil.getObject(Options.getWrite().getJson(), "randomLandscape", true));
        Options.getWrite().invalidate();
    }

    public RandomLandscapeScheduler getRandomScheduler() {
        return randomScheduler;
    }

    public RandomLandscapeScheduler getRandomController() {
        return randomScheduler;
    }

    /**
     * The landscape chosen for the location ("#random", or a landscape id). "#home" and the other
     * aliases are resolved first; a location without a choice of its own takes its city's choice or
     * its own landscape from the server, and one with none of these, or set to "#global", gets the
     * default landscape.
     */
    public String getLandscapeSelection(String locationId) {
        String resolvedId = Host.getInstance().getModel().getLocationManager().resolveId(locationId);
        LocationInfo info = LocationInfoCollection.findInfo(resolvedId);
        String landscapeId = info != null ? info.getResolvedLandscape() : null;
        if (landscapeId == null || "#global".equals(landscapeId)) {
            return DEFAULT_LANDSCAPE_ID;
        }
        return landscapeId;
    }

    public String getLandscapeId(String locationId) {
        return getLandscapeSelection(locationId);
    }

    public String getSavedLandscape(String locationId) {
        return getLandscapeSelection(locationId);
    }

    public String getLandscapeIdForLocation(String locationId) {
        return getLandscapeSelection(locationId);
    }

    /**
     * The landscape to load for a selection: "#random" gives the random landscape that is current
     * now, any other selection is the landscape id itself.
     */
    public String resolveLandscapeId(String selection) {
        if ("#random".equals(selection)) {
            return randomScheduler.getCurrentId();
        }
        return selection;
    }

    public String getLandscapePath(String landscapeId) {
        return resolveLandscapeId(landscapeId);
    }
}
