/*
 * Adapts the landscape controller to the wallpaper engine. The context is built from the engine
 * view's stage renderer, the model's moment model and the engine's sound manager; it is then named
 * and set to clip mode, and it is visible unless the library flag disables it. When a landscape is
 * ready, the engine's current offset is applied as the pan ratio. After settings are applied, the
 * host context's visibility follows the parallax setting.
 */
package yo.wallpaper.view;

import rs.lib.mp.display.Renderer;
import rs.lib.mp.display.Stage;

import app.client.render.core.landscape.scene.Landscape2;
import app.landscape.region.context.LandscapeContext;
import app.waitscreen.LandscapeController;

import lib.base.LibFlags;
import rs.lib.mp.sound.SoundManager;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.settings.WallpaperSettings;

public final class WallpaperLandscapeController extends LandscapeController {
    private final Wallpaper.WallpaperEngine engine;

    public WallpaperLandscapeController(Wallpaper.WallpaperEngine engine) {
        super(createContext(engine));
        this.engine = engine;
        getContext().setName("Wallpaper");
        getContext().setClipMode("clip");
        getContext().setLastUpdateId(4);
        getContext().setVisible(!LibFlags.disabled);
        setSensors(engine.getController().getHostController());
    }

    private static LandscapeContext createContext(Wallpaper.WallpaperEngine engine) {
        Stage stage = engine.getView().getStage();
        // The view's stage must exist before the controller is built; otherwise construction fails
        // with IllegalStateException.
        if (stage == null) {
            String message = "Required value was null.";
            throw new IllegalStateException(message);
        }

        Renderer renderer = stage.getRenderer();
        MomentModel moment = engine.getModel().getMomentModel();
        SoundManager soundManager = engine.getSoundManager();

        return new LandscapeContext(renderer, moment, soundManager);
    }


    @Override
    public void attachLandscape(Landscape landscape) {
        super.attachLandscape(landscape);

        getHost().name = "Wallpaper";
    }

    @Override
    protected void onLandscapeReady() {
        applyPanRatio(engine.getOffset());
    }

    @Override
    protected void onSettingsApplied() {
        getHost().getContext().setVisible(WallpaperSettings.isParallaxEnabled());
    }

    public final void applyPanRatio(float panRatio) {
        Landscape2 landscape = getHost().getLandscape();

        // Centered mode pins the horizontal pan to the middle, so a panRatio of 0.2 becomes 0.5;
        // otherwise the ratio passes through unchanged.
        float xPanRatio = WallpaperSettings.isCentered() ? 0.5f : panRatio;

        // Apply pan to landscape view (affects landscape rendering)
        if (landscape.isInitialised()) {
            LandscapeInfo info = landscape.getInfo();
            if (info == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // Only initialised native landscapes receive the pan, but a render is requested in
            // every case.
            if (info.isNative()) {
                landscape.getView().setXPanRatio(xPanRatio);
            }
        }

        engine.getSurfaceView().requestRender();
    }
}
