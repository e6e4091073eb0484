/*
 * Concrete wallpaper view: createContent prepares a phone inspector holder, and doLayout positions
 * everything on each layout pass. Layout runs top-down: an optional inspector below the top
 * margin, the landscape panel under it, and the location label centered. Then come the stage-sized
 * parts, in order: top cover, bottom inset and landscape offset, the touch clip area, dark glass,
 * and the monitor overlay. The pass ends with a render request. Settings are re-read from
 * WallpaperSettings and InspectorSettings on every pass.
 */
package yo.wallpaper.view;

import rs.lib.mp.Logger;

import lib.android.DeviceInfo;

import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.DisplayObjectUtil;
import rs.lib.mp.display.Quad;
import rs.lib.mp.display.Stage;
import rs.lib.mp.layout.box.Box;

import app.waitscreen.TopCoverRenderable;

import yo.app.game.NanoMonitor;
import yo.app.hud.LandscapePanel;
import yo.host.prefs.ServerUrlPrefs;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.settings.InspectorSettings;
import yo.wallpaper.settings.WallpaperSettings;

public class WallpaperViewController extends WallpaperViewBase {
	private PhoneInspectorHolder inspectorHolder;

	public WallpaperViewController(Wallpaper.WallpaperEngine engine) {
		super(engine);
	}

	/**
	 * Bottom inset for the full screen mode, -1 when full screen is off.
	 */
	private int computeBottomInset() {
		boolean fullScreen = WallpaperSettings.isFullScreen();
		int result = -1;
		if (fullScreen) {
			result = WallpaperSettings.getShiftPx();
			// A stored shift takes priority. Without one, the navigation bar height is used in
			// portrait and 0 otherwise; for example, a 48 px bar in portrait gives 48.
			if (result == -1) {
				result = (int)(DeviceInfo.getInstance().getNavigationBarHeight() * 1f);
				if (!getStage().isPortraitOrientation()) result = 0;
			}
		}
		return result;
	}

	@Override
	protected void createContent() {
		inspectorHolder = new PhoneInspectorHolder(engine.getModel());
	}

	@Override
	protected void doBeforeChildrenDispose() {
		if (inspectorHolder != null) {
			inspectorHolder = null;
		}
		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doLayout() {
		PhoneInspectorHolder inspectorHolder = this.inspectorHolder;
		// Layout does nothing until createContent has created the holder.
		if (inspectorHolder == null) {
			return;
		}
		Stage stage = engine.getView().getStage();
		float mag = stage.getUiManager().scale;
		float standardMargin = 2.5f * mag;
		// For example, scale 2 and topMargin 50 give 50 + 5 + 112.5 = 167.5, which is floored to
		// 167 when the inspector is placed.
		float y = topMargin + standardMargin + mag * 56.25f;

		boolean inspectorVisible = InspectorSettings.isInspectorVisible();
		PhoneInspector inspector = inspectorHolder.getInspector();
		// The inspector is created only the first time it is needed. After that it is kept and
		// only hidden or shown.
		if (inspectorVisible && inspector == null) {
			inspector = inspectorHolder.createInspector();
			hud.addChild(inspector);
		}
		if (inspector != null) {
			inspector.setVisible(inspectorVisible);
		}

		if (inspectorVisible) {
			inspector.validate();
			inspector.setX(standardMargin);
			inspector.setY((float)Math.floor(y));
			inspector.setWidth(getWidth() - standardMargin * 2);
			// y moves down past the inspector plus one margin, so the landscape panel sits below
			// it.
			y += inspector.getHeight() + standardMargin;
		}

		LandscapePanel landscapePanel = this.landscapePanel;
		if (landscapePanel != null) {
			landscapePanel.setX((int)(getWidth() / 2f - landscapePanel.getWidth() / 2f));
			landscapePanel.setY(y);
		}

		LocationInfoLabel ila = infoLabel;

		if (ila.isVisible()) {
			ila.validate();
			ila.setX((float)Math.floor(getWidth() / 2f - ila.getWidth() / 2f));
			ila.setY((float)Math.floor(getHeight() / 2f - ila.getHeight() / 2f));
		}


		int stageWidth = stage.getWidth();
		int stageHeight = stage.getHeight();

		// A zero-sized stage ends the pass here after a warning, leaving the covers, insets and
		// overlay as they were.
		if (stageWidth == 0 || stageHeight == 0) {
			Logger.warn("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);
			return;
		}

		boolean showTopCover = WallpaperSettings.isDarkStatusBarBackground() && !WallpaperSettings.isDarkGlass();
		TopCoverRenderable topCover = getTopCover();
		DisplayObjectUtil.nestChild(this, topCover, showTopCover);
		if (showTopCover) {
			ColorTransformUtil.setColor(topCover.requestColorTransform(), 0, 1);
			topCover.applyColorTransform();
			topCover.setSize(stageWidth, (int)(82 * mag));
		}

		Landscape landscape = getLandscape();

		boolean showBottomCover = false;
		// The bottom cover is used only in full screen portrait, and never for the landscapes that
		// isSkyOrOcean matches.
		if (WallpaperSettings.isFullScreen() && getStage().isPortraitOrientation() && !isSkyOrOcean(landscape)) {
			showBottomCover = true;
		}
		WallpaperController view = engine.getView();

		int bottomInset = 0;
		if (showBottomCover) {
			bottomInset = this.computeBottomInset();
		}
		float bottomY = this.bottomInset = bottomInset;
		getLandscapeContext().setSunAngle(bottomY);

		// A hidden landscape shifts the container up by the inset (for example -48 for an inset of
		// 48); a visible one stays at 0.
		this.setBottomOffset(landscapeVisible ? 0 : -this.bottomInset);
		Box vb = view.screen;
		vb.setSize(stageWidth, stageHeight);

		DisplayObjectUtil.nestChild(landscapeContainer, touchController, showBottomCover);
		// The clip area starts at the screen box's height, is bottomInset tall, and its offset is
		// the screen height minus the inset.
		if (showBottomCover) {
			touchController.setX(0);
			touchController.setY(vb.getHeight());
			touchController.setSize(getWidth(), bottomInset);
			touchController.setOffsetY(vb.getHeight() - bottomInset);
		}

		boolean showDarkGlass = WallpaperSettings.isDarkGlass() && !landscapeVisible;

		if (showDarkGlass) {
			Quad glass = getDarkGlass();
			glass.setSize(stageWidth, stageHeight);
			updateDarkGlassAlpha(glass);
		}
		DisplayObjectUtil.nestChild(this, darkGlass, showDarkGlass);

		// The monitor overlay is added the first time the preference is on. After that it is only
		// shown or hidden, and it is placed at half the stage height.
		boolean ui = ServerUrlPrefs.isEnabled();
		NanoMonitor overlay = this.overlay;
		if (ui && overlay.parent == null) {
			this.addChild(overlay);
		}
		overlay.setVisible(ui);
		if (ui) {
			overlay.validate();
			overlay.setX(0);
			overlay.setY((int)(stageHeight / 2.0f));
		}

		// Queued thread controller tasks run before the frame is requested.
		getThreadController().getQueue().flush();
		engine.glSurfaceView.requestRender();
	}

}
