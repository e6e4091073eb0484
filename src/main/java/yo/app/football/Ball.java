/*
 * Holds one life-indicator sprite and its rotation rate per millisecond.
 */
package yo.app.football;

import rs.lib.mp.display.TextureSprite;

public class Ball {
	public TextureSprite sprite;
	public float spin = 0.001f;
}
