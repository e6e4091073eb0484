package yo.wallpaper.view;

import yo.host.settings.DebugConfig;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.wallpaper.model.WallpaperModel;

public class PhoneInspectorHolder {
	private WallpaperModel controller;
	private PhoneInspector inspector;

	public PhoneInspectorHolder(WallpaperModel controller) {
		this.controller = controller;
	}

	
	/**
	 * Each call builds a new inspector and replaces the held one; callers create it once and add
	 * it to the HUD.
	 */
	public PhoneInspector createInspector() {
		inspector = new PhoneInspector(controller.getMomentModel());
		inspector.name = "background";
		inspector.allowClip = DebugConfig.allowClip;
		// The inspector is display-only and does not take touch input.
		inspector.setInteractive(false);
		inspector.setCrumbBarVisible(false);
		return inspector;
	}
	
	public PhoneInspector getInspector() {
		return inspector;
	}
}
