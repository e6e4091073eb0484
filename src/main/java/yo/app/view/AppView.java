package yo.app.view;

import yo.app.App;
import yo.app.game.AppLandscape;
import yo.app.gl.AppGlSurfaceView;
import yo.app.hud.LandscapeScreen;
import yo.app.landscape.LandscapeViewManager;
import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * The view of one App: the GL surface (surfaceView, also named glView and renderer), the stage
 * on it, the wait screen and, once the first landscape is loaded, the landscape screen with its
 * HUD. createUi runs on the GL thread when the surface exists; setLandscape when the preload has
 * finished.
 */
public class AppView extends LandscapeViewManager {
	public final AppGlSurfaceView surfaceView;
	public final AppGlSurfaceView glView;
	/**
	 * The landscape screen; null until setLandscape.
	 */
	public LandscapeScreen landscapeHost;

	public AppView(App app) {
		super(app);
		this.surfaceView = this.renderer;
		this.glView = this.renderer;
	}

	/**
	 * Builds what the stage shows before any landscape: the landscape controller and the wait
	 * screen.
	 */
	public void createUi() {
		initStage();
	}

	/**
	 * Hands the preloaded landscape to the landscape controller and puts the landscape screen
	 * under the wait screen.
	 */
	public void setLandscape(Landscape landscape) {
		attachLandscape(landscape);
		this.landscapeHost = this.screen;
	}

	/**
	 * The screen is the landscape host from the moment it is set, as its controllers read it
	 * while the screen builds them.
	 */
	@Override
	public void setScreen(LandscapeScreen screen) {
		super.setScreen(screen);
		this.landscapeHost = screen;
	}

	public LandscapeScreen getHostScreen() {
		return getScreen();
	}

	public AppLandscape getLandscapeHolder() {
		return getLandscapeController();
	}

	public AndroidYoStage getStageHolder() {
		return getStage();
	}
}
