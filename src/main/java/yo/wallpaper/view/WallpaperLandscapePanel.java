/*
 * A landscape panel for the wallpaper that starts hidden when the UI flag is off.
 */
package yo.wallpaper.view;

import rs.lib.mp.Flags;

import yo.app.hud.LandscapePanel;
import yo.lib.gl.stage.LandscapeHost;

public class WallpaperLandscapePanel extends LandscapePanel {
	public WallpaperLandscapePanel(LandscapeHost host) {
		super(host);
		if (!Flags.uiEnabled) {
			hidden = true;
		}
	}
}
