/*
 * Lays out the newer wallpaper view on each layout pass. An inspector is created only when
 * settings first ask for it. The inspector, landscape panel and info label are then stacked or
 * centered using density-scaled offsets. Settings also decide whether the status bar cover, a
 * bottom touch strip, the dark glass and the debug overlay are attached or detached. Each pass
 * ends by flushing the thread queue and asking the GL surface to render.
 */
package yo.wallpaper.view;

import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.DisplayObjectUtil;
import rs.lib.mp.display.Quad;
import rs.lib.mp.display.Stage;

import lib.android.ScreenInfo;
import app.waitscreen.TopCoverRenderable;

import rs.lib.mp.Logger;

import yo.app.game.NanoMonitor;
import yo.app.hud.LandscapePanel;
import yo.host.prefs.ServerUrlPrefs;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.settings.InspectorSettings;
import yo.wallpaper.settings.WallpaperSettings;

public class WallpaperViewController2 extends WallpaperViewBase {
	private ClassicInspectorHolder inspectorHolder;

	public WallpaperViewController2(Wallpaper.WallpaperEngine engine) {
		super(engine);
	}

	/**
	 * Returns -1 outside full-screen mode and 0 while the landscape is visible. Otherwise it
	 * returns the saved shift in pixels, or three quarters of the screen height when the saved
	 * shift is -1; for example, a 2000 px screen gives 1500.
	 */
	private int computeBottomInset() {
		int bottomOffset = -1;
		if(WallpaperSettings.isFullScreen()) {
			int shiftPx = WallpaperSettings.getShiftPx();
			bottomOffset = shiftPx == -1 ? (int)(ScreenInfo.getHeight() * 0.75F) : shiftPx;
		}
		if(this.landscapeVisible) {
			bottomOffset = 0;
		}

		return bottomOffset;
	}

	@Override
	protected void createContent() {
		this.inspectorHolder = new ClassicInspectorHolder(this.engine.getModel());
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// Clearing the holder makes any later doLayout call skip all of its work.
		if(this.inspectorHolder != null) {
			this.inspectorHolder = null;
		}

		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doLayout() {
		if(this.inspectorHolder != null) {
			Stage stage = this.engine.getView().getStage();
			float density = stage.getUiManager().density;
			// At density 2, the first item starts at y 180, sits 20 px from the right edge and
			// leaves 5 px below the inspector. A 300 px wide inspector in a 1080 px view lands at
			// x 760.
			float y = 90.0F * density;
			float margin = 10.0F * density;
			float inspectorSpace = 2.5F * density;
			boolean isInspectorVisible = InspectorSettings.isInspectorVisible();
			ClassicInspector inspector = this.inspectorHolder.getInspector();
			// The inspector is created on the first pass that needs it and then stays in the HUD;
			// later passes only toggle its visibility.
			if(isInspectorVisible && inspector == null) {
				inspector = this.inspectorHolder.createInspector();
				this.hud.addChild(inspector);
			}

			if(inspector != null) {
				inspector.setVisible(isInspectorVisible);
			}

			if(isInspectorVisible) {
				inspector.validate();
				inspector.setX((float)Math.floor(this.getWidth() - margin - inspector.getWidth()));
				inspector.setY((float)Math.floor(y));
				// Moves the starting y below the inspector so that the landscape panel is placed
				// under it.
				y = y + inspector.getHeight() + inspectorSpace;
			}

			LandscapePanel panel = this.landscapePanel;
			if(panel != null) {
				panel.validate();
				panel.setX((float)((int)(this.getWidth() / 2.0F - panel.getWidth() / 2.0F)));
				panel.setY(y);
			}

			LocationInfoLabel label = this.infoLabel;
			if(label.isVisible()) {
				label.validate();
				label.setX((float)Math.floor(this.getWidth() / 2.0F - label.getWidth() / 2.0F));
				label.setY((float)Math.floor(this.getHeight() / 2.0F - label.getHeight() / 2.0F));
			}

			WallpaperController glScreen = this.engine.getView();
			int width = stage.getWidth();
			int height = stage.getHeight();
			// A zero stage width or height means the surface has no size yet, so the pass only
			// logs a warning.
			if(width != 0 && height != 0) {
				boolean statusBar = WallpaperSettings.isDarkStatusBarBackground() && !WallpaperSettings.isDarkGlass();
				TopCoverRenderable cover = this.getTopCover();
				// The cover is attached only for a dark status bar without dark glass. Its height
				// is 82 dp, for example 164 px at density 2.
				DisplayObjectUtil.nestChild(this, cover, statusBar);
				float boxHeight;
				if(statusBar) {
					ColorTransformUtil.set(cover.requestColorTransform(), 0, 1.0F);
					cover.applyColorTransform();
					boxHeight = density * 82.0F;
					cover.setSize(width, (int)boxHeight);
				}

				LandscapeHost host = glScreen.screen.landscapeController.host;
				host.setSize((float)width, (float)height);
				Landscape landscape = host.getLandscape();
				// Sky and ocean landscapes get no bottom inset. Other landscapes in full-screen
				// mode reserve a strip whose height comes from computeBottomInset.
				boolean addBottomOffset = WallpaperSettings.isFullScreen() && !this.isSkyOrOcean(landscape);
				this.bottomInset = 0;
				if(addBottomOffset) {
					this.bottomInset = this.computeBottomInset();
				}

				host.getContext().setBottomMargin(this.bottomInset);
				// While the landscape is hidden, the content is shifted up by the height of the
				// inset.
				this.setBottomOffset(this.landscapeVisible ? 0 : -this.bottomInset);
				// The touch controller sits in the landscape container only when an inset exists,
				// and it then covers the strip just below the host.
				DisplayObjectUtil.nestChild(this.landscapeContainer, this.touchController, addBottomOffset);
				if(addBottomOffset) {
					this.touchController.setX(0.0F);
					this.touchController.setY(host.getHeight());
					this.touchController.setSize(this.getWidth(), (float)this.bottomInset);
					this.touchController.setOffsetY(host.getHeight() - this.bottomInset);
				}

				boolean darkGlassVisible = WallpaperSettings.isDarkGlass();
				darkGlassVisible = darkGlassVisible && !this.landscapeVisible;
				if(darkGlassVisible) {
					Quad glass = this.getDarkGlass();
					glass.setSize((float)width, (float)height);
					this.updateDarkGlassAlpha(glass);
				}

				DisplayObjectUtil.nestChild(this.landscapeContainer, this.darkGlass, darkGlassVisible);
				boolean showOverlay = ServerUrlPrefs.isEnabled();
				NanoMonitor overlay = this.overlay;
				if(showOverlay && overlay.parent == null) {
					this.addChild(overlay);
				}

				overlay.setVisible(showOverlay);
				if(showOverlay) {
					overlay.validate();
					overlay.setX(0.0F);
					overlay.setY((float)((int)((float)height / 2.0F)));
				}

				// Queued thread work is flushed before the redraw is requested, so the next frame
				// reflects this layout.
				getThreadController().getQueue().flush();
				this.engine.glSurfaceView.requestRender();
			} else {
				Logger.warn("WallpaperViewController.doLayout(), stage.width=" + width + ", stage.height=" + height);
			}
		}
	}
}
