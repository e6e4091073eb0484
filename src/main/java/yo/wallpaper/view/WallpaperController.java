/*
 * Builds and tears down the wallpaper's on-screen view on a GL stage that the renderer owns.
 * Callers first create the landscape controller, and the wait screen if one is wanted.
 * attachLandscape then picks the classic or the newer view, places it at the bottom of the stage,
 * gives it the landscape controller, sizes it and starts following stage resizes. dispose undoes
 * these steps, pauses the landscape if the engine has started, and releases the renderer last.
 */
package yo.wallpaper.view;

import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.device.GlStageRenderer;

import app.waitscreen.WaitScreenController;

import lib.android.AppConfig;

import yo.lib.gl.stage.landscape.Landscape;
import yo.wallpaper.Wallpaper;

public final class WallpaperController {
	public static boolean debugEnabled;
	public final Wallpaper.WallpaperEngine engine;
	public final GlStageRenderer renderer;
	public WallpaperLandscapeController landscapeController;
	public WallpaperViewBase screen;
	public WaitScreenController waitScreenController;
	private boolean landscapeLoaded;
	/**
	 * Kept in a field so that dispose can remove this same listener instance from stage.onResize.
	 */
	private final LibEventListener<Object> resizeListener = new LibEventListener<Object>() {
        @Override
		public void onEvent(Object event) {
			WallpaperController.onResize(WallpaperController.this);
		}
	};

	public WallpaperController(Wallpaper.WallpaperEngine engine, GlStageRenderer renderer) {
        this.engine = engine;
        this.renderer = renderer;
    }

	public static final void onResize(WallpaperController controller) {
		controller.updateScreenSize();
	}

	/**
	 * Copies the stage's pixel size onto the screen and applies it. The stage is renderer.stage2,
	 * and a null stage throws IllegalStateException. The screen must already be set, which
	 * attachLandscape does before its first call here.
	 */
	private final void updateScreenSize() {
		Stage stage = this.getStage();
		WallpaperViewBase screen;
		if(stage == null) {
			throw (new IllegalStateException("Required value was null."));
		} else {
			screen = this.getScreen();
			screen.setSize(stage.getWidth(), stage.getHeight());
			screen.apply();
		}
	}

	/**
	 * createLandscapeController must have run before this, because getLandscapeController returns
	 * the field as it is.
	 */
	public final void attachLandscape(Landscape landscape) {
        this.landscapeLoaded = true;
        this.getLandscapeController().attachLandscape(landscape);
        Stage stage = this.getStage();
		if(stage == null) {
			throw (new IllegalStateException("Required value was null."));
		} else {
			WallpaperViewBase screen;
			if(AppConfig.useClassicView) {
				screen = new WallpaperViewController(this.engine);
			} else {
				screen = new WallpaperViewController2(this.engine);
			}

			this.setScreen(screen);
			// Index 0 puts the view beneath every other stage child, so children added earlier are
			// still drawn on top of it.
			stage.addChildAt(screen, 0);
			screen.setupLandscape(this.getLandscapeController());
			// The view is sized once here because the listener added next fires only on later size
			// changes.
			this.updateScreenSize();
			stage.onResize.add(this.resizeListener);
		}
	}

	public final void dispose() {
		if(this.engine.started) {
			this.getLandscapeController().pause();
		}

		if(this.renderer.hasGlContext()) {
			this.getWaitScreenController().dispose();
		}

		// The screen and the resize subscription exist only after attachLandscape, which sets this
		// flag.
		if(this.landscapeLoaded) {
			this.getScreen().dispose();
			Stage stage = this.getStage();
			if(stage == null) {
				throw (new IllegalStateException("Required value was null."));
			}

			stage.onResize.remove(this.resizeListener);
		}

		this.renderer.release();
	}

	public final Wallpaper.WallpaperEngine getEngine() {
		return this.engine;
	}

	public final WallpaperLandscapeController getLandscapeController() {
		return this.landscapeController;
	}

	public final WallpaperViewBase getScreen() {
		return this.screen;
	}

	public final Stage getStage() {
		return this.renderer.stage2;
	}

	public final WaitScreenController getWaitScreenController() {
		return this.waitScreenController;
	}

	public final void createLandscapeController() {
		this.setLandscapeController(new WallpaperLandscapeController(this.engine));
	}

	public final void createWaitScreen() {
		this.setWaitScreenController(new WaitScreenController(this.renderer));
		this.getWaitScreenController().name = "Wallpaper";
	}

	public final void setLandscapeController(WallpaperLandscapeController controller) {
        this.landscapeController = controller;
    }

	public final void setScreen(WallpaperViewBase screen) {
        this.screen = screen;
    }

	public final void setWaitScreenController(WaitScreenController controller) {
        this.waitScreenController = controller;
    }
}
