/*
 * Drives three animated Fir trees, one for each named child of the part's container, and keeps
 * their lighting and wind in step with the scene. Attach builds the trees, applies lighting,
 * subscribes to the WinterLandscape wind model and applies the current wind. Detach unsubscribes
 * and disposes the trees. Lighting is recomputed on weather, light or full context changes, and
 * play state goes to each tree.
 */
package app.landscape.buildings;

import java.util.ArrayList;

import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.color.ColorTransformUtil;
import yo.lib.gl.effects.fir.Fir;
import yo.lib.gl.stage.util.DynamicWindModel;

public class FirTreesPart extends LandscapePart {
    private static final String[] treeNames = new String[]{"treeSmall", "treeMedium", "treeBig"};
    private ArrayList<Fir> firs;
    /**
     * These are reusable color-transform buffers. They are created once in the constructor and
     * refilled on each lighting update instead of being reallocated.
     */
    float[] lightBuffer;
    float[] lightColorBuffer;
    float[] snowBuffer;
    // wind model changes are passed on to the firs
    private LibEventListener<LibEvent> lightingListener = e -> updateWind();

    public FirTreesPart() {
        super("firs");

        this.lightBuffer = ColorTransformUtil.create();
        this.lightColorBuffer = ColorTransformUtil.create();
        this.snowBuffer = ColorTransformUtil.create();
    }

    private void updateLighting() {
        // All three buffers are filled for distance 50 before any tree reads them, so each Fir
        // receives one consistent set.
        this.context.computeColorTransform(this.lightBuffer, 50f);
        this.context.fillColorBuffer(this.lightColorBuffer, 50f, "light");
        this.context.fillColorBuffer(this.snowBuffer, 50f, "snow");

        final boolean night = this.context.lighting.isNight();
        int count = firs.size();
        for (int i = 0; i < count; i++) {
            Fir t = firs.get(i);
            t.updateLight(this.lightBuffer, this.snowBuffer, this.lightColorBuffer, night);
        }
    }

    private void updateWind() {
        // The cast assumes the owning landscape is a WinterLandscape and fails for any other
        // landscape.
        DynamicWindModel m = ((WinterLandscape) getLandscape()).getWindModel();
        int count = firs.size();
        for (int i = 0; i < count; i++) {
            Fir t = firs.get(i);
            t.setWindSpeedMs(m.getSpeed());
        }
    }

    @Override
    protected void doAttach() {
        firs = new ArrayList<>();
        // The winter texture is chosen once, at attach. doLandscapeContextChange only refreshes
        // lighting and does not re-check the season.
        boolean useWinterTexture = this.context.getLocationInfo().getSeasonId().equals("winter");
        for (int i = 0; i < treeNames.length; i++) {
            String name = treeNames[i];
            DisplayObjectContainer container = (DisplayObjectContainer) this.getContainer().getChildByNameOrNull(name);
            Fir t = new Fir(container, getView().getHasProjector() ? getView().getProjector() : null, useWinterTexture, context.sky);
            firs.add(t);
            t.setPlay(isPlay());
        }
        updateLighting();
        ((WinterLandscape) this.getLandscape()).getWindModel().onChange.addListener(this.lightingListener);
        updateWind();
    }

    @Override
    protected void doDetach() {
        ((WinterLandscape) this.getLandscape()).getWindModel().onChange.removeListener(this.lightingListener);
        int count = firs.size();
        for (int i = 0; i < count; i++) {
            Fir t = firs.get(i);
            t.dispose();
        }
        firs = null;
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.weatherChanged || delta.lightChanged) {
            updateLighting();
        }
    }

    @Override
    protected void doPlay(boolean value) {
        int count = firs.size();
        for (int i = 0; i < count; i++) {
            Fir t = firs.get(i);
            t.setPlay(value);
        }
    }
}
