/*
 * Creates a non-interactive classic inspector named "background" on the model's moment model, with
 * clipping taken from the debug config. It keeps the last inspector created for getInspector,
 * which returns null until createInspector runs.
 */
package yo.wallpaper.view;

import yo.host.settings.DebugConfig;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.wallpaper.model.WallpaperModel;

public class ClassicInspectorHolder {
	private ClassicInspector inspector;
	private WallpaperModel controller;

	public ClassicInspectorHolder (WallpaperModel controller) {
		this.controller = controller;
	}

	public ClassicInspector createInspector() {
		inspector = new ClassicInspector(controller.getMomentModel());
		inspector.name = "background";
		inspector.allowClip = DebugConfig.allowClip;
		inspector.setInteractive(false);
		return inspector;
	}
	
	public ClassicInspector getInspector() {
		return inspector;
	}
}
