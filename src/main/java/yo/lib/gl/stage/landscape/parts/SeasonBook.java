/*
 * Base for landscape parts whose look depends on the season. On a day change or a full context
 * change, it calls the doPossibleSeasonChange hook, which subclasses override. resolveSeasonId
 * maps the day's season through the landscape's climate and lets a debug season id override the
 * result.
 */
package yo.lib.gl.stage.landscape.parts;

import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;

import rs.lib.mp.Logger;

import yo.lib.gl.stage.IHitPointChecker;
import yo.lib.mp.model.location.season.SeasonTransitions;

public abstract class SeasonBook extends LandscapePart implements IHitPointChecker {
    protected String seasonId;
    private String debugSeasonId;
    public String assetsDir;

    public SeasonBook(String name) {
        this(name, null);
    }

    public SeasonBook(String name, String assetsDir) {
        super(name, assetsDir);
        isAutoContentContainer = false;
    }

    @Override
    public boolean hitTestPoint(float x, float y) {
        // These parts never accept hits.
        return false;
    }

    private void onPossibleSeasonChange() {
        doPossibleSeasonChange();
    }

    /**
     * Uses the raw day season when the landscape has no climate id or when the continental-climate
     * mapping gives no result.
     */
    private String resolveLandscapeSeasonId(String seasonId) {
        String climateId;
        if ((climateId = getLandscape().getClimateId()) == null) {
            return seasonId;
        }
        String result = SeasonTransitions.mapSeason(SeasonTransitions.continentalClimate, climateId, seasonId);
        if (result == null) {
            return seasonId;
        }
        return result;
    }

    public final String getDebugSeasonId() {
        return this.debugSeasonId;
    }

    protected final String resolveSeasonId() {
        String defaultSeasonId = context.momentModel.getDay().getSeasonId();
        String seasonId = resolveLandscapeSeasonId(defaultSeasonId);
        // A debug season set through setDebugSeasonId takes priority over both the day's season
        // and the climate mapping.
        if (this.debugSeasonId != null) {
            seasonId = this.debugSeasonId;
        }
        return seasonId;
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // Context events that arrive while the part is detached are logged and dropped, not acted
        // on.
        if (!isAttached) {
            Logger.logSevere("SeasonBook, model change event when not attached");
            return;
        }
        if (delta.allChanged || delta.dayChanged) {
            onPossibleSeasonChange();
        }
    }

    protected void doPossibleSeasonChange() {

    }

    public final void setDebugSeasonId(String value) {
        this.debugSeasonId = value;
    }
}
