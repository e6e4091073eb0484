/*
 * Owns the GL surface view and builds the landscape stage in two phases. initStage puts a wait
 * screen on the renderer's stage. attachLandscape later gives the landscape to the AppLandscape
 * controller, picks a platform-specific screen, sizes it and subscribes to stage resizes. The
 * screen, wait-screen controller and landscape controller are late-set fields whose getters throw
 * until assigned, so initStage must run before attachLandscape, and both need the renderer's
 * stage. dispose undoes this, guarded by whether attachLandscape ran and whether a GL context
 * exists.
 */
package yo.app.landscape;

import app.waitscreen.WaitScreenController;

import kotlin.jvm.internal.Intrinsics;

import lib.android.Platform;

import rs.lib.mp.Flags;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.layout.box.Box;

import yo.app.App;
import yo.app.game.AppLandscape;
import yo.app.phonescreen.AppPhoneScreen;
import yo.app.game.regular.DefaultLandscapeScreen;
import yo.app.gl.AppGlSurfaceView;
import yo.app.hud.LandscapeScreen;
import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.tv.hud.TvHudController;

public class LandscapeViewManager {
	private final App app;
	public LandscapeScreen screen;
	public WaitScreenController waitScreenController;
	public AppGlSurfaceView renderer;
	/**
	 * Added to stage.onResize only at the end of attachLandscape, once a screen exists for
	 * resizeStage to size.
	 */
	private final LibEventListener<Object> resizeListener;
	public AppLandscape landscapeController;
	/**
	 * Set by attachLandscape; tells dispose that a screen was created and must be disposed.
	 */
	private boolean initialized;

	public LandscapeViewManager(App app) {
		Intrinsics.checkNotNullParameter(app, "app");
		this.app = app;
		this.renderer = new AppGlSurfaceView(app);
		this.resizeListener = new LibEventListener<Object>() {
			public void onEvent(Object e) {
				LandscapeViewManager.onResize(LandscapeViewManager.this);
			}
		};
	}

	public static final void onResize(LandscapeViewManager manager) {
		manager.resizeStage();
	}

	/**
	 * Sizes the screen of the app's view manager to the stage. With Flags.forceSquare the height
	 * takes the width, so a 1080 by 1920 stage gives a 1080 by 1080 box. Throws through getScreen
	 * if no screen is set yet.
	 */
	private final void resizeStage() {
		LandscapeViewManager manager = this.app.getView();
		Stage stage = manager.getStage();
		Box box = manager.getScreen();
		int w = stage.getWidth();
		int h = stage.getHeight();
		box.setSize(w, Flags.forceSquare ? w : h);
		box.apply();
	}

	public final void dispose() {
		Stage stage = this.getStageOrNull();
		// With no stage, dispose returns here, before any teardown step below, the renderer's
		// included.
		if (stage == null) {
			return;
		}

		stage.onResize.remove(this.resizeListener);
		if (this.initialized) {
			this.getScreen().dispose();
		}

		// The landscape controller and wait screen are released only while a GL context is
		// present.
		if (this.getRenderer().hasGlContext()) {
			this.getLandscapeController().detachLandscape();
			this.getWaitScreenController().dispose();
		}

		this.renderer.dispose();
	}

	public final AppLandscape getLandscapeController() {
		AppLandscape appLandscape = this.landscapeController;
		if (appLandscape == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeController");
		}
		return appLandscape;
	}

	public final GlStageRenderer getRenderer() {
		return this.renderer.renderer;
	}

	public final LandscapeScreen getScreen() {
		LandscapeScreen screen = this.screen;
		if (screen == null) {
			Intrinsics.throwUninitializedPropertyAccessException("screen");
		}
		return screen;
	}

	public final AndroidYoStage getStage() {
		AndroidYoStage stage = this.getStageOrNull();
		if (stage == null) {
			throw new IllegalStateException("Required value was null.");
		}
		return stage;
	}

	public final AndroidYoStage getStageOrNull() {
		return (AndroidYoStage) this.renderer.renderer.stage2;
	}

	public final WaitScreenController getWaitScreenController() {
		WaitScreenController waitScreenController = this.waitScreenController;
		if (waitScreenController == null) {
			Intrinsics.throwUninitializedPropertyAccessException("waitScreenController");
		}
		return waitScreenController;
	}

	public final void initStage() {
		((DisplayObject)this.getStage()).name = "App stage";
		this.setLandscapeController(new AppLandscape(this.app));
		WaitScreenController waitScreenController = new WaitScreenController(this.getRenderer());
		waitScreenController.name = "WaitScreenController.App";
		this.setWaitScreenController(waitScreenController);
		Box waitScreen = waitScreenController.getWaitScreen();
		this.getStage().addChild(waitScreen);
		waitScreen.setVisible(true);
		waitScreenController.attach();
	}

	public final void setLandscapeController(AppLandscape appLandscape) {
		Intrinsics.checkNotNullParameter(appLandscape, "<set-?>");
		this.landscapeController = appLandscape;
	}

	public void setScreen(LandscapeScreen landscapeScreen) {
		Intrinsics.checkNotNullParameter(landscapeScreen, "<set-?>");
		this.screen = landscapeScreen;
	}

	public final void setWaitScreenController(WaitScreenController waitScreenController) {
		Intrinsics.checkNotNullParameter(waitScreenController, "<set-?>");
		this.waitScreenController = waitScreenController;
	}

	public final void attachLandscape(Landscape landscape) {
		Intrinsics.checkNotNullParameter(landscape, "landscape");
		// Needs initStage to have set the landscape controller; otherwise getLandscapeController
		// throws.
		this.getLandscapeController().onLandscapeSet(landscape);
		this.initialized = true;
		LandscapeScreen screen;
		// TV is checked before phone; any other platform gets the default screen.
		if (Platform.isTv) {
			screen = new TvHudController(this.app);
		} else if (Platform.isPhone) {
			screen = new AppPhoneScreen(this.app);
		} else {
			screen = new DefaultLandscapeScreen(this.app);
		}

		this.setScreen(screen);
		// Inserted at index 0, ahead of children already on the stage such as the wait screen
		// added by initStage.
		this.getStage().addChildAt(screen, 0);
		screen.afterPreload();
		// Sized once now, because the listener added next fires only on later stage resizes.
		this.resizeStage();
		this.getStage().onResize.add(this.resizeListener);
	}
}
